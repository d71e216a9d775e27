/*
 * Holds the views of one product row, found once by id in the constructor, and fills them with
 * title, text, price and thumbnail. The thumbnail is requested from the ImageFetcher singleton,
 * and a flag marks the time between that request and bindImage.
 */
package com.privibex.vaporroom.app;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ProductHolder {
	private View boundView;
	private TextView vTitle;
	private TextView vText;
	private TextView vPrice;
	private ImageView vImage;
	private Drawable dEmpty;
	/**
	 * Set true by fetchImage and false only by bindImage, so it stays true if no drawable ever
	 * arrives.
	 */
	private boolean is_fetching;

	public ProductHolder(View v, Drawable empty) {
		boundView = v;

		dEmpty = empty;
		is_fetching = false;
		vTitle = (TextView) v.findViewById(R.id.product_title);
		vText = (TextView) v.findViewById(R.id.product_text);
		vPrice = (TextView) v.findViewById(R.id.product_price);
		vImage = (ImageView) v.findViewById(R.id.product_thumbnail);
	}

	/**
	 * Marks the holder busy before handing itself to the fetcher, so IsFetching is already true
	 * when this returns.
	 */
	public void fetchImage(ImageData data) {
		is_fetching = true;
		ImageFetcher fetcher = ImageFetcher.GetInstance();
		fetcher.fetchDrawableOnThread(data, this);
	}

	public void bindImage(Drawable d) {
		vImage.setImageDrawable(d);
		is_fetching = false;
	}

	public boolean IsFetching() {
		return is_fetching;
	}

	public void setTitle(String title) {
		vTitle.setText(title);
	}

	public void setText(String text) {
		vText.setText(text);
	}

	public void setPrice(String price) {
		vPrice.setText(price);
	}

	/**
	 * Shows the placeholder given to the constructor; the fetching flag is left unchanged.
	 */
	public void clearImage() {
		vImage.setImageDrawable(dEmpty);
	}
	
	@Override
	public String toString () {
		return boundView.toString();
	}
}

/*
 * Binds one image to a list of ImageViews or to a ProductHolder, whichever the constructor was
 * given. start() first asks the shared ImageFetcher cache. On a miss, it fetches on a new thread
 * and posts the Drawable to a Handler that binds it. After binding, every field is nulled so the
 * task holds no views or data.
 */
package com.privibex.vaporroom.app;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageFetchTask {
	private ImageData mData;
	private ArrayList<ImageView> mImageViews;
	private ProductHolder mProduct;
	
	public ImageFetchTask(ImageData data, final ImageView imageView) {
		mData = data;
		mImageViews = new ArrayList<ImageView>();
		mImageViews.add(imageView);
		mProduct = null;
	}
	
	public ImageFetchTask(ImageData data, final ArrayList<ImageView> imageViews) {
		mData = data;
		mImageViews = imageViews;
		mProduct = null;
	}
	
	public ImageFetchTask(ImageData data, final ProductHolder product) {
		mData = data;
		mProduct = product;
		mImageViews = null;
	}		

	public void start() {
		// The cache lookup is keyed on record id plus image name, so two ImageData with the same
		// pair share one cached Drawable.
		final ImageKey key = new ImageKey(mData.getRecordId(), mData.getImageName());
		Drawable cache = ImageFetcher.GetInstance().tryGetCachedDrawable(key, mData);
		if (cache != null) {
			if (mImageViews != null)
				for (ImageView imageView : mImageViews)
					imageView.setImageDrawable(cache);
			if (mProduct != null)
				mProduct.bindImage(cache);
			// Fields are cleared after binding so this task keeps no view alive once the image is
			// set.
			mImageViews = null;
			mData = null;
			mProduct = null;
		} else {
			Thread thread = new Thread() {
				// The no-argument Handler attaches to the Looper of the thread running start(), so
				// start() must run on a Looper thread (normally the UI thread) for views to be
				// touched safely.
				Handler handler = new Handler() {
				    @Override
				    public void handleMessage(Message message) {
						if (mImageViews != null) {
				    	for (ImageView imageView : mImageViews)
				    		imageView.setImageDrawable((Drawable) message.obj);
						}
						if (mProduct != null)
							mProduct.bindImage((Drawable) message.obj);
						mImageViews = null;
						mData = null;
						mProduct = null;
				    }
				};        
				
				@Override
				public void run() {
					// The fetch runs off the caller's thread, so blocking network or disk work
					// never stalls the views.
					Drawable drawable = ImageFetcher.GetInstance().fetchDrawable(mData);
					Message message = handler.obtainMessage(1, drawable);
					handler.sendMessage(message);
					handler = null;
				}
			};
			thread.start();
		}
	}
}

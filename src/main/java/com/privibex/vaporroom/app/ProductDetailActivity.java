/*
 * Shows one product record, picked by the key passed in the intent, with its name, price, HTML
 * description and picture, and lets the user switch between the details and a large picture.
 * onCreate builds the views and registers with the shared ImageFetcher. Each onResume rebuilds the
 * views and calls fillData, which queries the product, fills the views and starts one image fetch
 * for both image views. onDownloaded writes the downloaded file back to the record. isShowingImage
 * carries the details-or-picture choice across view rebuilds, and Flurry sessions bracket onStart
 * and onStop.
 */
package com.privibex.vaporroom.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.privibex.vaporroom.app.data.ProductDbAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Activity to display product details
 * 
 * Shows the product name, price and description in a web view, and toggles
 * between the details and a large picture of the product.
 *
 */
public class ProductDetailActivity extends Activity implements OnImageDownloadedListener, View.OnClickListener {

	/**
	 * Intent extra holding the product key; if the intent has no extras, mKey keeps its default of
	 * 0.
	 */
	public static final String KEY_KEY = "key";

	private static final String TAG = "ProductDetailActivity";

	/**
	 * Name given to this screen's ImageData, so onDownloaded updates the database only for
	 * downloads carrying this name.
	 */
	private static final String FILE_IMAGE = "product/image";

	private long mKey;

	private Cursor mCursor;

	private WebView mDescription;

	private TextView mName;

	private TextView mPrice;

	private ImageView mImage;

	private Button mBackButton;

	private Button mToggleButton;

	private LinearLayout mLayout1;

	private LinearLayout mLayout2;

	private LinearLayout mLayout3;

	/**
	 * True only between onResume and onPause; fillData adds the description web view only while it
	 * is true.
	 */
	private boolean isRunning = false;

	private ProductDbAdapter mDbHelper;

	private ImageFetcher mFetcher;

	private ImageView mBigImage;

	private FrameLayout mContainer;

	private ImageData mImageData;

	/**
	 * Kept in a field rather than a view so that createViews can restore the large-picture mode
	 * after the views are rebuilt.
	 */
	private boolean isShowingImage = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");
		// The listener is removed before the reference is dropped, so the shared fetcher stops
		// calling back into a destroyed activity.
		mFetcher.removeListener(this);
		mFetcher = null;
		destroyViews();
		// Try to free up some memory.
		System.gc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The views are rebuilt and then refilled in this order, because fillData writes to the
		// view fields that createViews assigns.
		destroyViews();
		createViews();
		fillData();
	}

	private void createViews() {
		setContentView(R.layout.product_detail);
		Log.d(TAG, "casting mImage");
		mImage = (ImageView) findViewById(R.id.product_detail_image);
		Log.d(TAG, "casting mBigImage");
		mBigImage = (ImageView) findViewById(R.id.product_big_image);
		Log.d(TAG, "casting mName");
		mName = (TextView) findViewById(R.id.product_detail_title);
		Log.d(TAG, "casting mContainer");
		mContainer = (FrameLayout) findViewById(R.id.product_detail_container);
		Log.d(TAG, "casting mPrice");
		mPrice = (TextView) findViewById(R.id.product_detail_price);
		Log.d(TAG, "casting mBackButton");
		mBackButton = (Button) findViewById(R.id.product_back_button);
		Log.d(TAG, "casting mToggleButton");
		mToggleButton = (Button) findViewById(R.id.product_toggle_button);
		Log.d(TAG, "casting mLayout1");
		mLayout1 = (LinearLayout) findViewById(R.id.product_container_1);
		Log.d(TAG, "casting mLayout2");
		mLayout2 = (LinearLayout) findViewById(R.id.product_container_2);
		Log.d(TAG, "casting mLayout3");
		mLayout3 = (LinearLayout) findViewById(R.id.product_container_3);
		
		// The application's placeholder drawable is shown until the fetch delivers the real image.
		mImage.setImageDrawable(((AppController) getApplicationContext()).getData().getMissing());
		mImage.setOnClickListener(this);
		mBigImage.setOnClickListener(this);
		mBackButton.setOnClickListener(this);
		mToggleButton.setOnClickListener(this);
		
		// Restores the large-picture mode when views are recreated while it was showing.
		if (isShowingImage) {
			showBigImage();
		}
	}

	private void destroyViews() {
		// Called before createViews has run, this would dereference null fields, so it relies on
		// onCreate having built the views first; clearing the drawable callback detaches the
		// drawable from the view being discarded.
		mImage.getDrawable().setCallback(null);
		mLayout1.removeAllViews();
		if (mLayout2 != null) {
			mLayout2.removeAllViews();
		}
		if (mLayout3 != null) {
			mLayout3.removeAllViews();
		}
		mImage.setOnClickListener(null);
		mBigImage.setOnClickListener(null);
		mBackButton.setOnClickListener(null);
		mToggleButton.setOnClickListener(null);
		mContainer.removeAllViews();

		// Only these view references are cleared; the three layouts and mDescription keep their
		// old objects until createViews reassigns them.
		mBackButton = null;
		mToggleButton = null;
		mBigImage = null;
		mImage = null;
		mName = null;
		mContainer = null;
		mPrice = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(TAG, "onCreate");
		
		isShowingImage = false;
		createViews();

		// The helper and fetcher are set after the views are built; the first fillData happens in
		// onResume, which runs after onCreate.
		mDbHelper = ((AppController) getApplicationContext()).getProductDbAdapter();
		mFetcher = ImageFetcher.GetInstance();
		mFetcher.addListener(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mKey = extras.getLong(KEY_KEY);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.w(TAG, "onPause");
		isRunning = false;
		// The web view comes from the application and is reused, and a view can have only one
		// parent, so it leaves this container while paused before fillData adds it again.
		mContainer.removeAllViews();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.w(TAG, "onResume");
		isRunning = true;
		
		// Rebuild the views before filling them.
		destroyViews();
		createViews();

		fillData();
		// Called after fillData, so every resume opens on the details even if createViews had
		// restored the picture.
		showDetails();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.w(TAG, "onRestart");
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
		Log.w(TAG, "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		Log.w(TAG, "onStop");
	}

	private void showBigImage() {
		mLayout1.setVisibility(View.GONE);
		mBigImage.setVisibility(View.VISIBLE);
		mToggleButton.setText("Details");
		isShowingImage = true;
		FlurryAgent.onEvent("ShowLargePicture", ((AppController) getApplicationContext()).getData().getDefaultEventData());
	}

	private void showDetails() {
		mBigImage.setVisibility(View.GONE);
		mLayout1.setVisibility(View.VISIBLE);
		mToggleButton.setText("Picture");
		isShowingImage = false;
		FlurryAgent.onEvent("HideLargePicture", ((AppController) getApplicationContext()).getData().getDefaultEventData());
	}

	private void imageClick() {
		if (isShowingImage) {
			showDetails();
		} else {
			// The large picture is shown only when the product has a usable image URL; otherwise
			// the click leaves the details in place.
			ImageData data = getImageData(false);
			if (data != null && data.getImageURL() != null) {
				showBigImage();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// The thumbnail, the big image and the toggle button all flip between the two modes.
		if (view == mImage || view == mToggleButton || view == mBigImage) {
			imageClick();
		}
		if (view == mBackButton) {
			finish();
		}
	}

	@Override
	public void onDownloaded(ImageData data) {
		// Stores the downloaded file path on the record, so the next getImageData reads it from
		// the image_file column.
		if(mDbHelper != null && data.getImageName().equals(FILE_IMAGE)) {
			mDbHelper.updateProductImage(data.getRecordId(), data.getImageFile());
		}
	}

	private ImageData getImageData(boolean reload) {
		if (mCursor == null) {
			// fillData leaves mCursor on the product row that the lines below read.
			fillData(); // loads the cursor
		}
		// With reload set, the image data is rebuilt from the current cursor row; otherwise the
		// cached object is returned.
		if (reload || mImageData == null) {

			int version = mCursor.getInt(mCursor.getColumnIndexOrThrow("version"));
			String imageuri = mCursor.getString(mCursor.getColumnIndexOrThrow("image_url"));
			URL imageurl = null;
			if(imageuri == null) {
				imageurl = null;
			} else {
				try {
					imageurl = new URL(imageuri);
				} catch (MalformedURLException e) {
					// A malformed URL yields null, which makes imageClick stay on the details.
					return null;
				}
			}
			String imagefile = mCursor.getString(mCursor.getColumnIndexOrThrow("image_file"));

			mImageData = new ImageData(mKey, FILE_IMAGE, version, imageurl, imagefile);
			mImageData.doNotCache();
			
			return mImageData;
		}
		return mImageData;
	}

	private void fillData() {
		// Make sure cursor is valid first (i.e. make sure to delete any old
		// cursor etc that are not used anymore)
		if (mCursor != null) {
			// The old cursor is unregistered before closing, so the activity no longer deactivates
			// or requeries a closed cursor during lifecycle changes.
			stopManagingCursor(mCursor);
			mCursor.deactivate();
			mCursor.close();
		}

		if (mDbHelper != null) {
			// Fetch the product from the database
			mCursor = mDbHelper.fetchProductByUID(mKey);
			startManagingCursor(mCursor);
			AppController app = (AppController) getApplicationContext();
			long uid = mCursor.getLong(mCursor.getColumnIndexOrThrow("key"));
			String name = mCursor.getString(mCursor.getColumnIndexOrThrow("name"));

			String text = mCursor.getString(mCursor.getColumnIndexOrThrow("text"));

			String price = mCursor.getString(mCursor.getColumnIndexOrThrow("long_price"));

			// For the product the application is currently tracking, its description and long
			// price replace the values from the database row.
			if (uid == app.getProductId()) {
				text = app.getProductDescription();
				price = app.getProductLongPrice();
			}

			// Title
			mName.setText(name);

			// Description
			if (isRunning) {
				mContainer.removeAllViews();
				mDescription = app.getWebView();
				mContainer.addView(mDescription);
				// The escaped text is loaded as UTF-8 HTML with no base URL.
				mDescription.loadDataWithBaseURL(null, AppUtils.escapeContent(text), "text/html", "utf-8", null);
			}

			// Price
			mPrice.setText(price);

			mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mImage.invalidate();

			// One fetch fills both the thumbnail and the big image, using image data rebuilt from
			// the row just queried.
			ArrayList<ImageView> views = new ArrayList<ImageView>();
			views.add(mImage);
			views.add(mBigImage);
			mFetcher.fetchDrawableOnThread(getImageData(true), views);
		}
	}

}

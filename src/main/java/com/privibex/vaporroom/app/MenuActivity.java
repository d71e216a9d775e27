/*
 * Shows the product list from the local product database. When that table is empty, it shows the
 * first message from the missing-menu table instead, or a no-internet image if there is no message
 * and no network is available. onCreate registers the activity as MenuService's update listener
 * and starts that service; the updateUI callback rebuilds the screen on the UI thread through
 * fillData. The activity also listens to ImageFetcher and writes each thumbnail file name back to
 * the product database. onDestroy undoes these registrations and stops the service.
 */
package com.privibex.vaporroom.app;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.privibex.vaporroom.app.data.MissingMenuDbAdapter;
import com.privibex.vaporroom.app.data.ProductDbAdapter;

import java.util.ArrayList;

public class MenuActivity extends ListActivity implements ServiceUpdateUIListener, OnImageDownloadedListener {
	/**
	 * The image name that onDownloaded matches to recognise a product thumbnail.
	 */
	public static final String FILE_THUMBNAIL = "product/thumbnail";
	
	private ProductDbAdapter mDbHelper;
	private MissingMenuDbAdapter mDbMissingMenu;
	private Cursor mAllProducts = null;
	private WebView mMissingText;
	private Cursor mMissing = null;
	private LoadingTimer mLoading;
	private LinearLayout mMissingLayout;
	private TextView mMissingHeadline;
	private ProductsAdapter mAdapter;
	private ImageView mNoInternetView;
	private ImageView mBackgroundView;
	private ArrayList<Product> mProducts;
	private ImageFetcher mFetcher;
	private static final String TAG = "MenuActivity";
	/**
	 * True between onResume and onPause; fillData attaches the missing-menu web view only while
	 * this holds.
	 */
	private boolean isRunning = false;
	/**
	 * Set by onResume and cleared when getDidResume reads it.
	 */
	private boolean didResume = false;

	@Override
	public boolean getDidResume() {
		// Reports true at most once per resume; a second call returns false until the next
		// onResume.
		boolean ret = didResume;
		didResume = false;
		return ret;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.w(TAG, "onResume");
		didResume = true;
		isRunning = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.w(TAG, "onPause");
		isRunning = false;
		// Removes the web view on pause. Because onResume doesn't refill, the missing-menu area
		// stays empty after resuming until the next fillData.
		mMissingLayout.removeAllViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");
		// Unregisters from the shared fetcher so it stops calling back into this destroyed
		// activity.
		mFetcher.removeListener(this);
		Intent svc = new Intent(this, MenuService.class);
		stopService(svc);
		// Clears the service's static listener so updateUI is no longer called on this instance.
		MenuService.setUpdateListener(null);
        setListAdapter(null);
        mMissingLayout.removeAllViews();
        mMissingText = null;
        System.gc();
	}
	
	private void fixBackground() {
		mBackgroundView.setImageDrawable(((AppController) getApplicationContext())
			.getData().getMenuBackground());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(TAG, "onCreate");
		AppController app = ((AppController)getApplicationContext());
		mLoading = new LoadingTimer("menu", app);
		setContentView(R.layout.product_list);
		mDbHelper = app.getProductDbAdapter();
		mDbMissingMenu = app.getMissingMenuDbAdapter();
		// ImageFetcher.Init must already have run; otherwise this is null and the next line
		// throws.
		mFetcher = ImageFetcher.GetInstance();
		mFetcher.addListener(this);
        mMissingLayout = (LinearLayout) this.findViewById(R.id.missing_menu);
        mMissingHeadline = (TextView) this.findViewById(R.id.missing_headline);
        mBackgroundView = (ImageView) this.findViewById(R.id.background_menu);
        mNoInternetView = (ImageView) this.findViewById(R.id.no_internet_menu);
        fixBackground();
        // A failure to register or start the service is shown as a toast, and the list is still
        // filled from the database below.
        try {
			MenuService.setUpdateListener(this);			
			Intent i = new Intent(this, MenuService.class);
			startService(i);
        } catch (Exception e) {
        	AppUtils.ShowLongToast(this, "UI error: " + e.toString());
        }
 		fillData();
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
	
	@Override
	public boolean isLoading() {
		return (mLoading == null) ? false : mLoading.isLoading();
	}
	
	/**
	 * Has three outcomes: a product list, the missing-menu message, or the no-internet image. The
	 * loading timer is stopped in each case except an empty database with a network available.
	 */
	private void fillData() {
		mLoading.startLoading();
		// Get all of the rows from the database and create the item list
		final AppController app = ((AppController)getApplicationContext());

		// Detaches the adapter and closes the previous cursor before a fresh query replaces it.
		if (mAllProducts != null) {
			setListAdapter(null);
	        stopManagingCursor(mAllProducts);
	        mAllProducts.deactivate();
	        mAllProducts.close();
		}
		
		if (mDbHelper != null) {
			mAllProducts = mDbHelper.fetchAllProducts();
	        startManagingCursor(mAllProducts);
	        if (mAllProducts.getCount() != 0) {
	        	mMissingLayout.setVisibility(View.GONE);
				// The old adapter is cleaned up only after the new one is installed, so the list
				// is never left pointing at a cleaned-up adapter.
				final ProductsAdapter oldAdapter = mAdapter;
	        	mAllProducts.moveToFirst();
	        	mProducts = new ArrayList<Product>();
	        	// Builds one Product per row, passing the cursor positioned on each row in turn.
	        	for (int i = 0; i < mAllProducts.getCount(); ++i) {
				    Product p = new Product();
				    p.setData(mAllProducts);
				    mProducts.add(p);
					mAllProducts.moveToNext();
	        	}
	        	mAdapter = new ProductsAdapter(this.getApplicationContext(), mProducts);
	        	setListAdapter(mAdapter);
				if (oldAdapter != null)
	    				oldAdapter.cleanup();
				mLoading.stopLoading();
			} else {
			    // No products: the empty cursor is closed right away and the list cleared before
			    // the missing-menu table is consulted.
			    stopManagingCursor(mAllProducts);
			    mAllProducts.deactivate();
			    mAllProducts.close();
			    mAllProducts = null;
		        setListAdapter(null);
		        if (mDbMissingMenu != null)
		        {
		        	if (mMissing != null)
		        	{
		        		stopManagingCursor(mMissing);
		        		mMissing.deactivate();
		        		mMissing.close();
		        	}
		        	mMissing = mDbMissingMenu.fetchAllMissingMenus();
		        	startManagingCursor(mMissing);
		        	mMissing.moveToFirst();
		        	// There is no message to show either, so network availability decides between
		        	// waiting and showing the no-internet image.
		        	if (mMissing.getCount() == 0) {
		        		stopManagingCursor(mMissing);
		        		mMissing.deactivate();
		        		mMissing.close();
		        		mMissing = null;
		        		ConnectivityManager manager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		        		boolean haveConnection = false;
		        		final NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		        		final NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		        		// Either Wi-Fi or mobile counts, judged by isAvailable(); a null
		        		// NetworkInfo counts as absent.
		        		if (wifiInfo != null && wifiInfo.isAvailable())
		        			haveConnection = true;
		        		if (mobileInfo != null && mobileInfo.isAvailable())
		        			haveConnection = true;
		        		if (haveConnection) {
		        			mNoInternetView.setVisibility(View.GONE);
		        			fixBackground();
		        			// Loading is restarted rather than stopped, so the indicator stays on
		        			// until a later fillData finds rows or a message, or finds no network.
		        			mLoading.startLoading();
		        		} else {
		        			mNoInternetView.setVisibility(View.VISIBLE);
		        			mBackgroundView.setImageDrawable(app.getData().getMenuBackground());
		        			mLoading.stopLoading();
		        		}
		        	} else {
		        		// Only the cursor's first row is used, since it was moved to first above.
		        		String headline = mMissing.getString(mMissing.getColumnIndexOrThrow("headline"));
		        		String text = mMissing.getString(mMissing.getColumnIndexOrThrow("text"));
		        		mMissingHeadline.setText(headline);
		        		// While paused, only the headline is set and the body isn't attached.
		        		if (isRunning) {
		        			mMissingLayout.removeAllViews();
		    		       	mMissingText = app.getWebViewJS();
		    		       	mMissingLayout.addView(mMissingText);
		    		       	// The text is passed through AppUtils.escapeContent and loaded as
		    		       	// UTF-8 HTML with no base URL.
		    		       	mMissingText.loadDataWithBaseURL(null, AppUtils.escapeContent(text),
		    		       		"text/html", "utf-8", null);
		        		}
		        		stopManagingCursor(mMissing);
		        		mMissing.deactivate();
		        		mMissing.close();
		        		mMissing = null;
		        		mMissingLayout.setVisibility(View.VISIBLE);
		        		mLoading.stopLoading();
		        	}
		        }
			}
		}
	}
	
	@Override
	public void updateUI() {
		// fillData touches views and cursors, so it is posted to the UI thread; this lets updateUI
		// be called from any thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fillData();
	        }
	    });
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		try {
			Intent i = new Intent(this, ProductDetailActivity.class);
			// A null product does nothing; any exception is caught and only the row id is printed.
			Product p = mAdapter.getProduct(position);
			if (p != null) {
		            FlurryAgent.onEvent("ShowProductDetail", ((AppController) getApplicationContext()).getData().getDefaultEventData());
				long key = p.getKey();
				i.putExtra(ProductDetailActivity.KEY_KEY, key);
				startActivity(i);
			}
		} catch (Exception e) {
                    System.out.println("Missing id: " + id);
		}
	}

	@Override
	public void onDownloaded(final ImageData data) {
		if (mDbHelper != null && data.getImageName().equals(FILE_THUMBNAIL))
			mDbHelper.updateProductThumbnail(data.getRecordId(), data.getImageFile());
	}
}

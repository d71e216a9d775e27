/*
 * Shows the news articles held in the local database as a list and keeps that list in step with
 * NewsFeedService. onCreate registers the activity as the service's static listener, starts the
 * service and fills the list from stored data. The service later calls updateUI from its timer
 * thread, and that rebuilds the list on the UI thread. onResume raises a flag that getDidResume
 * hands out only once, and isLoading reports the LoadingTimer state; the service uses both to
 * decide on an early read. When the table is empty the screen shows either a loading state or a
 * no-internet image, depending on connectivity, and onDestroy stops the service and unregisters.
 */
package com.privibex.vaporroom.app;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.privibex.vaporroom.app.data.ArticleDbAdapter;

import java.util.Map;

public class NewsFeedActivity extends ListActivity implements ServiceUpdateUIListener {
	private static final String TAG = "NewsFeedActivity";
	/**
	 * Set by onResume and cleared by getDidResume, so each resume can trigger at most one early
	 * read.
	 */
	private boolean didResume = false;
	private ArticleDbAdapter mDbHelper;
	private Cursor mCursor = null;
	private LoadingTimer mLoading;
	private CompoundDataAdapter mAdapter;
	private ImageView mBackgroundView;
	private ImageView mNoInternetView;
	
	/**
	 * Read and clear: the first call after a resume returns true, and later calls return false
	 * until the next resume. The service calls it from its timer thread.
	 */
	public boolean getDidResume() { boolean ret = didResume; didResume = false; return ret; }
	
	@Override
	public void onResume( ) {
		super.onResume();
		Log.w(TAG, "onResume");
		didResume = true;
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");

		Intent svc = new Intent(this, NewsFeedService.class);
		stopService(svc);
		// With the listener cleared, a read that is still running skips its updateUI callback, and
		// the service's read paths return without work.
		NewsFeedService.setUpdateListener(null);
		setListAdapter(null);
		System.gc();
	}
	
	private void fixBackground() {
		AppController app = ((AppController) this.getApplicationContext());
		mBackgroundView.setImageDrawable(app.getData().getNewsBackground());
	}
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate");
        setContentView(R.layout.article_list);       
        mDbHelper = ((AppController) this.getApplicationContext()).getArticleDbAdapter();
        mLoading = new LoadingTimer("news", (AppController) this.getApplicationContext());
        mBackgroundView = (ImageView) findViewById(R.id.background_news);
        mNoInternetView = (ImageView) findViewById(R.id.no_internet_news);
        fixBackground();
        try {
	        // The listener is set before the service starts, so the service's first timer read,
	        // which has no delay, finds it non-null instead of skipping.
	        NewsFeedService.setUpdateListener(this);
			Intent i = new Intent(this, NewsFeedService.class);
			startService(i);
        } catch (Exception e) {
        	AppUtils.ShowLongToast(this, "UI error: " + e.toString());
        }
        // Fills the list from whatever is already stored, before the service's first read
        // completes.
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
	protected void onPause() {
		super.onPause();
		Log.w(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		Log.w(TAG, "onStop");
	}
	
	@Override
	public boolean isLoading() {
		// Reports false until onCreate has built mLoading.
		return mLoading == null ? false : mLoading.isLoading();
	}

    private void fillData() {
    	AppController app = (AppController) this.getApplicationContext();
    	mLoading.startLoading();
    	// The old cursor is detached from the list and closed before a new one is fetched, so it
    	// is not leaked or read after it is closed.
    	if (mCursor != null) {
    		setListAdapter(null);
    		stopManagingCursor(mCursor);
    		mCursor.deactivate();
            mCursor.close();
            mCursor = null;
    	}
    	if (mDbHelper != null) {
    		// Cleanup runs before the fetch, so removed articles never reach the list.
    		mDbHelper.cleanUpArticles();
    		mCursor = mDbHelper.fetchAllArticles();
    		startManagingCursor(mCursor);
    		if (mCursor.getCount() == 0) {
    			ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    			boolean connected = false;
    			// The device counts as connected if either WiFi or mobile data is available; each
    			// is null-checked because getNetworkInfo returns null for a network type the
    			// device lacks.
    			if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable()) { connected = true; }
    			if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable()) { connected = true; }
    			if (connected) {
        			mNoInternetView.setVisibility(View.GONE);
        			fixBackground();
        			// Stays in the loading state until the service's read calls updateUI and
        			// fillData runs again.
        			mLoading.startLoading();
    			} else {
    				mNoInternetView.setVisibility(View.VISIBLE);
        			mBackgroundView.setImageDrawable(app.getData().getNewsBackground());
        			mLoading.stopLoading();
    			}
    			// The empty cursor is closed at once and set to null, so the next fillData skips
    			// the close block.
    			setListAdapter(null);
        		stopManagingCursor(mCursor);
        		mCursor.deactivate();
                mCursor.close();
                mCursor = null;
    		} else {
    			// The arrays are parallel by index: publishDate is bound three times, through
    			// date, day and time binders, to three separate views.
    			String[] from = new String[] { "publishDate", "publishDate", "publishDate", "title", "body" };
    			int[] to = new int[] { R.id.article_date, R.id.article_day, R.id.article_time, R.id.article_title, R.id.article_text };
    	    	int[] binders = new int[] { CompoundDataAdapter.TYPE_DATE, CompoundDataAdapter.TYPE_DAY, CompoundDataAdapter.TYPE_TIME, CompoundDataAdapter.TYPE_TEXT, CompoundDataAdapter.TYPE_TEXT };
    	
    			// The adapter is built once; later fills only swap in the new cursor.
    			if (mAdapter == null) {
    				mAdapter = CompoundDataAdapter.GetAdapter(this.getApplicationContext(), R.layout.article_row, mCursor, from, to, binders, null);
    			} else {
    				mAdapter.changeCursor(mCursor);
    			}
    			setListAdapter(mAdapter);
    			mLoading.stopLoading();
    		}
    	}
    }
    
    public void updateUI() {
    	// Called from the service's timer thread, and fillData touches views, so the work is
    	// posted to the UI thread.
    	this.runOnUiThread(new Runnable(){

			public void run() {
				fillData();
			}
    		
    	});
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    	if (mDbHelper != null) {
    		// id is the clicked row's database id; an article with a URL opens in a browser, and
    		// one without opens ArticleActivity by that id.
    		Cursor article = mDbHelper.fetchArticle(id);
        	String url = article.getString(article.getColumnIndexOrThrow("url"));
        	article.deactivate();
            article.close();
        	Map<String, String> data = ((AppController) this.getApplicationContext()).getData().getDefaultEventData();
        	data.put("pageTitle", "Newsfeed Article");
        	FlurryAgent.onEvent("ShowBrowser", data);
        	if (url != null) {
        		AppUtils.openBrowser(this, url);
        	} else {	
	        	Intent i = new Intent(this, ArticleActivity.class);
	            i.putExtra(ArticleActivity.KEY_ID, id);
	            i.putExtra(ArticleActivity.KEY_TYPE, ArticleActivity.TYPE_NEWS);
	            startActivity(i);
        	}
    	}
    }
}

/*
 * Shows a message of the day and a deal on the home screen. Each comes from the first row of its
 * local table and is shown in an embedded web view, and a loading timer runs until the shown pages
 * finish. On creation it builds the views and registers with the image fetcher, the application
 * and the background update service. If neither Wi-Fi nor mobile data is available, it seeds the
 * message table from a bundled XML resource and fills the screen at once. Later fills come from
 * onResume, orientation changes and the service's updateUI. Each fill sets mHaveMotd and
 * mHaveDeal, which drive layout visibility, web view placement and what tryFinishLoading waits
 * for.
 */
package com.privibex.vaporroom.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.privibex.vaporroom.app.data.DealDbAdapter;
import com.privibex.vaporroom.app.data.MotdDbAdapter;
import com.privibex.vaporroom.app.handlers.MotdHandler;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Receives service update requests, finished image downloads and orientation changes; each of
 * these ends in fillData, a view rebuild or a thumbnail record in the deal table.
 */
public class HomeActivity extends Activity implements ServiceUpdateUIListener, OnImageDownloadedListener, OnOrientationChangeListener {
	private DealDbAdapter mDbDeal;
	private MotdDbAdapter mDbMotd;
	private FrameLayout mMotdTextContainer;
	private FrameLayout mDealTextContainer;
	private FrameLayout mDealText2Container;
	private WebView mDealText;
	private WebView mMotdText;
	private LinearLayout mDealLayout;
	private LinearLayout mFullDealLayout;
	private LinearLayout mMotdLayout;
	private TextView mDealHeadline;
	private ImageView mDealThumbnail;
	private TextView mDealDisclaimer;
	private TextView mDealHeadline2;
	private ImageView mDealThumbnail2;
	private TextView mMotdHeadline;
	private ImageView mBackgroundView;
	private ImageView mNoInternetView;
	private static final String TAG = "HomeActivity";
	/**
	 * Name attached to every deal thumbnail request; onDownloaded stores a file only for results
	 * carrying this same name.
	 */
	private static final String IMAGE_NAME = "deal/thumb";
	private ImageFetcher mFetcher;
	/**
	 * Set by fillData from whether each table has a row; they choose the layouts, the web view
	 * containers and which page loads tryFinishLoading waits for.
	 */
	private boolean mHaveDeal = false;
	private boolean mHaveMotd = false;
	/**
	 * Cleared by showWebViews before loading and set by the matching web view's onPageFinished.
	 */
	private boolean didMotdLoad;
	private boolean didDealLoad;
	private boolean isRunning = false;
	/**
	 * True only until the first onResume, which follows onCreate and so skips a second fill.
	 */
	private boolean firstLoad;
	private LoadingTimer mLoading;
	/**
	 * Set on each resume and cleared when the service reads it through getDidResume.
	 */
	private boolean didResume = false;
	
	/**
	 * Reports false until onCreate has created the timer.
	 */
	@Override
	public boolean isLoading() {
		if (mLoading == null) {
			return false;
		}
		return mLoading.isLoading();
	}
	
	/**
	 * Read-and-clear, so one resume yields true exactly once and triggers at most one extra read
	 * from the service's one-second poll.
	 */
	@Override
	public boolean getDidResume() {
		boolean ret = didResume;
		didResume = false;
		return ret;
	}
	

	/**
	 * Undoes onCreate: stops the service and clears its static listener so timer threads stop
	 * calling in, unregisters from the fetcher and the application, then releases the views.
	 * Nulling mDbDeal makes later fillData and onDownloaded calls return without work.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");
		isRunning = false;
		mFetcher.removeListener(this);
		mFetcher = null;
		mDbDeal = null;
		Intent svc = new Intent(this, HomeService.class);
		stopService(svc);
		HomeService.setUpdateListener(null);
		destroyViews();
    	((AppController)getApplicationContext()).unRegisterListener(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.w(TAG, "onRestart");
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Opens an analytics session keyed by the string resource; onStop ends it.
	    FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurry_api_key));
	    Log.w(TAG, "onStart");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	    FlurryAgent.onEndSession(this);
	    Log.w(TAG, "onStop");
	}
	
	private void fixBackground()
	{
		mBackgroundView.setImageDrawable(((AppController)getApplicationContext()).getData().getHomeBackground());
	}
	
	/**
	 * Empties all three web view containers and drops both references; called before each fill and
	 * on pause so showWebViews always adds into empty containers.
	 */
	private void removeWebViews()
	{
		mMotdTextContainer.removeAllViews();
		mDealTextContainer.removeAllViews();
		mDealText2Container.removeAllViews();
		mMotdText = null;
		mDealText = null;
	}
	
	/**
	 * Clears the web views first, then empties and drops every layout and view reference;
	 * setupViews must run again before any fill, as orientationChanged does.
	 */
	private void destroyViews()
	{
		removeWebViews();
		mMotdTextContainer = null;
		mDealTextContainer = null;
		mDealText2Container = null;
		mMotdLayout.removeAllViews();
		mMotdLayout = null;
		mDealLayout.removeAllViews();
		mDealLayout = null;
		mFullDealLayout.removeAllViews();
		mFullDealLayout = null;
		mDealHeadline = null;
		mDealThumbnail = null;
		mDealHeadline2 = null;
		mDealThumbnail2 = null;
		mDealDisclaimer = null;
		mMotdHeadline = null;
		mBackgroundView = null;
		mNoInternetView = null;
		System.gc();
	}
	
	
	/**
	 * Inflates the home layout and looks up every view; both thumbnails show the placeholder
	 * drawable until the fetcher delivers the deal image.
	 */
	private void setupViews()
	{
        this.setContentView(R.layout.home);
        mDealLayout = (LinearLayout)this.findViewById(R.id.deal_layout);
        mFullDealLayout = (LinearLayout)this.findViewById(R.id.full_deal_layout);
        mMotdLayout = (LinearLayout)this.findViewById(R.id.motd_layout);
        mMotdTextContainer = (FrameLayout)this.findViewById(R.id.motd_text_container);
        mDealHeadline = (TextView)this.findViewById(R.id.deal_headline);
        mDealThumbnail = (ImageView)this.findViewById(R.id.deal_thumbnail);
        mDealTextContainer = (FrameLayout)this.findViewById(R.id.deal_text_container);
        mDealHeadline2 = (TextView)this.findViewById(R.id.deal_headline_2);
        mDealThumbnail2 = (ImageView)this.findViewById(R.id.deal_thumbnail_2);
        mDealDisclaimer = (TextView)this.findViewById(R.id.deal_disclaimer);
        mDealText2Container = (FrameLayout)this.findViewById(R.id.deal_text_2_container);
        AppController app = (AppController)getApplicationContext();
        mDealThumbnail.setImageDrawable(app.getData().getMissingT());
        mDealThumbnail2.setImageDrawable(app.getData().getMissingT());
        mMotdHeadline = (TextView)this.findViewById(R.id.motd_headline);
        mBackgroundView = (ImageView)this.findViewById(R.id.background_home);
        mNoInternetView = (ImageView)this.findViewById(R.id.no_internet_home);
        fixBackground();
	}
	
	/**
	 * Rebuilds the views from the layout for the new orientation and refills them, so fixDealFont
	 * also picks the font size for that orientation.
	 */
	@Override
	public void orientationChanged() {
		destroyViews();
		setupViews();
	    fillData();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate");
    	final AppController app = (AppController)getApplicationContext();
    	firstLoad = true;
    	// Started first so the screen shows loading until tryFinishLoading or updateLayout stops
    	// it.
    	mLoading = new LoadingTimer("home", app);           
        mLoading.startLoading();
        setupViews();
        mDbMotd = app.getMotdDbAdapter();
        mDbDeal = app.getDealDbAdapter();
       	mFetcher = ImageFetcher.GetInstance();
    	mFetcher.addListener(this);
        // Connected means Wi-Fi or mobile data is available; the mobile entry is null-checked
        // because a device may have no mobile network.
        boolean haveConnection = false;
    	ConnectivityManager manager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
    	if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable())
    	{
    		haveConnection = true;
    	}
    	if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
    			&& manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
    	{
    		haveConnection = true;
    	}
    	// Offline, no service update will arrive soon, so stored or bundled data is shown right
    	// away.
    	if (!haveConnection)
    	{
        	readLocalData();
        	fillData();
        }
    	
    	// A failure to start the service is shown as a toast instead of ending the activity.
    	try
    	{	
        	HomeService.setUpdateListener(this);
        	final Intent i = new Intent(this, HomeService.class);
        	this.startService(i);
        }
        catch(Exception e)
        {
        	AppUtils.ShowLongToast(this, "UI error: " + e.toString());
        }
       	app.registerListener(this);
    }
    
    /**
     * Every resume after the first refills the screen, because onPause removed the web views.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	Log.w(TAG, "onResume");
    	didResume = true;
    	isRunning = true;
    	Log.w(TAG, "onResume");
    	if (firstLoad)
    	{
    		firstLoad = false;
    	}
    	else
    	{
	    	fillData();
    	}
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	Log.w(TAG, "onPause");
    	// While false, showWebViews loads nothing.
    	isRunning = false;
    	removeWebViews();
    }

    /**
     * Seeds the message table from the bundled raw XML only when the table is empty, so stored
     * messages are kept; any parse failure is shown as a toast.
     */
    private void readLocalData()
    {
    	Cursor motdCursor = mDbMotd.fetchAllMotds();
		boolean haveMotds = false;
		if (motdCursor.getCount() > 0)
		{
			haveMotds = true;
		}
		motdCursor.deactivate();
		motdCursor.close();
		
		if (haveMotds)
		{
			return;
		}
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			MotdHandler handler = new MotdHandler(mDbMotd);
			xr.setContentHandler(handler);
			Resources res = getResources();
			// try-with-resources closes the raw stream even when parsing throws.
			try (InputStream in = res.openRawResource(R.raw.motd)) {
				xr.parse(new InputSource(in));
			}
		} 
		catch (Exception e)
		{
			AppUtils.ShowLongToast(this, "Parse error - "+e.toString());
		}
    }

    /**
     * Prefixes a font size to every inline style attribute in the deal HTML. The size is smaller
     * when a message shares the screen, and smaller again in landscape. For example, with a
     * message in landscape, style="color:red" becomes style="font-size:0.7em;color:red"; with no
     * message in portrait, the prefix is 1.0em.
     */
    private String fixDealFont(String orig)
    {
	    String smallSize;
	    if (mHaveMotd)
	    {
	    	smallSize = "0.7em;";
	    }
	    else
	    {
	    	smallSize = "0.9em;"; 
	    }
	    String largeSize;
	    if (mHaveMotd)
	    {
	    	largeSize = "0.8em;";
	    }
	    else
	    {
	    	largeSize = "1.0em;"; 
	    }
	    final int orientation = getResources().getConfiguration().orientation;
	    if (orientation == Configuration.ORIENTATION_LANDSCAPE)
	    {
	    	return orig.replaceAll("style=\"", "style=\"font-size:" + smallSize);
	    }
	    else
	    {
	    	return orig.replaceAll("style=\"", "style=\"font-size:" + largeSize);
	    }
    }
    
    /**
     * Reads the first row of each table, sets headlines and flags, and hands both HTML bodies to
     * showWebViews. It returns early once onDestroy has cleared the adapters.
     */
    private void fillData()
    {
		if (mDbDeal == null || mDbMotd == null)
		{
			return;
		}
		mLoading.startLoading();
		removeWebViews();
		String motd_text = "";
		String deal_text = "";
		Cursor motdCursor = mDbMotd.fetchAllMotds();
		if (motdCursor.getCount() > 0)
		{
			motdCursor.moveToFirst();
			String motd_headline = motdCursor.getString(motdCursor.getColumnIndexOrThrow("headline"));
			motd_text = motdCursor.getString(motdCursor.getColumnIndexOrThrow("text"));
			mMotdHeadline.setText(motd_headline);
			mHaveMotd = true;
		}
		else
		{
			mHaveMotd = false;
		}
		// Runs while mHaveDeal still holds the previous fill's value; the second call after the
		// deal read sets the final layout.
		updateLayout();
		
		motdCursor.deactivate();
		motdCursor.close();
		Cursor dealCursor = mDbDeal.fetchAllDeals();
		if (dealCursor.getCount() > 0)
		{
			dealCursor.moveToFirst();
			
			String deal_headline = dealCursor.getString(dealCursor.getColumnIndexOrThrow("headline"));
			String deal_disclaimer = dealCursor.getString(dealCursor.getColumnIndexOrThrow("disclaimer"));

			deal_text = dealCursor.getString(dealCursor.getColumnIndexOrThrow("text"));

			// Font sizes depend on mHaveMotd, which is already set above, and are applied before
			// escaping.
			deal_text = AppUtils.escapeContent(fixDealFont(deal_text));
			mDealHeadline.setText(deal_headline);
			mDealHeadline2.setText(deal_headline);
			mDealDisclaimer.setText(deal_disclaimer);
			try
			{
				// A malformed thumbnail URL only skips the image request; the deal text is still
				// shown.
				URL imageURL = new URL(dealCursor.getString(dealCursor.getColumnIndexOrThrow("thumbnail_url")));
				String imageFile = dealCursor.getString(dealCursor.getColumnIndexOrThrow("thumbnail_file"));
				
				long recordId = dealCursor.getLong(dealCursor.getColumnIndexOrThrow("key"));
				int version = dealCursor.getInt(dealCursor.getColumnIndexOrThrow("version"));

				// The same request goes to both thumbnails, since only one of the two deal layouts
				// is visible at a time.
				ImageData data = new ImageData(recordId, HomeActivity.IMAGE_NAME, version, imageURL, imageFile);
				mFetcher.fetchDrawableOnThread(data, mDealThumbnail);
				mFetcher.fetchDrawableOnThread(data, mDealThumbnail2);
			}
			catch(MalformedURLException mue)
			{
		    }
			mHaveDeal = true;
		}
		else
		{
			mHaveDeal = false;
		}
	    showWebViews(motd_text, deal_text);
		updateLayout();
		dealCursor.deactivate();
		dealCursor.close();
	}
    
    /**
     * Stops the loading timer once every page this fill chose to show has finished. With neither
     * flag set it does nothing, because updateLayout stops the timer in that case.
     */
    private void tryFinishLoading()
    {
    	if (mHaveDeal && mHaveMotd)
    	{
    		if (didMotdLoad && didDealLoad)
    		{
    			mLoading.stopLoading();
    		}
    	}
    	else if(mHaveDeal)
    	{
    		if (didDealLoad)
    		{
    			mLoading.stopLoading();
    		}
    	}
    	else if(mHaveMotd)
    	{
    		if (didMotdLoad)
    		{
    			mLoading.stopLoading();
    		}
    	}
    }
    
    /**
     * When both items are present, the deal goes in the shared deal container; when the deal is
     * alone, it goes in the full-screen container. The message always uses the view from
     * getWebViewJS.
     */
    private void showWebViews(String motd_text, String deal_text) {
    	if (!isRunning)
    		return;
    	// Reset so that this fill waits for its own page loads.
    	didMotdLoad = false;
    	didDealLoad = false;
		AppController app = (AppController)getApplicationContext();
		if (mHaveMotd && mHaveDeal)
		{
			mMotdText = app.getWebViewJS();
			mMotdTextContainer.addView(mMotdText);
			mMotdText.loadDataWithBaseURL(null, motd_text, "text/html", "utf-8", null);

			mDealText = app.getWebView();
	    	mDealTextContainer.addView(mDealText);
	        mDealText.loadDataWithBaseURL(null, deal_text, "text/html", "utf-8", null);
		}
		else if(mHaveMotd)
		{
			mMotdText = app.getWebViewJS();
			mMotdTextContainer.addView(mMotdText);
	        mMotdText.loadDataWithBaseURL(null, motd_text, "text/html", "utf-8", null);
		}
		else if(mHaveDeal)
		{
	        mDealText = app.getWebView();
	        mDealText2Container.addView(mDealText);
	        mDealText.loadDataWithBaseURL(null, deal_text, "text/html", "utf-8", null);
		}
		if (mHaveMotd)
		{
	        mMotdText.setWebViewClient( new WebViewClient() {
	        	@Override
	        	public void onPageFinished(WebView view, String url) {
	        		Log.i(TAG, "Finished loading URL: " +url);
	        		didMotdLoad = true;
	        		tryFinishLoading();
	        	}
	            @Override
	            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	                Log.e(TAG, "Error: " + description);
	            }
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url){
            		final Map<String,String> params = ((AppController)getApplicationContext()).getData().getDefaultEventData();
	            	params.put("pageTitle", "Today's Message");
	        		FlurryAgent.onEvent("ShowBrowser", params);
	            	AppUtils.openBrowser(view.getContext(), url);
	            	return true;
	            }
	        });
		}
		if (mHaveDeal)
		{
	        mDealText.setWebViewClient( new WebViewClient() {
	        	@Override
	        	public void onPageFinished(WebView view, String url) {
	        		Log.i(TAG, "Finished loading URL: " +url);
	        		didDealLoad = true;
	        		tryFinishLoading();
	        	}
	            @Override
	            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	                Log.e(TAG, "Error: " + description);
	            }
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url){
	            	final Map<String,String> params = ((AppController)getApplicationContext()).getData().getDefaultEventData();
	            	params.put("pageTitle", "Today's Deal");
	        		FlurryAgent.onEvent("ShowBrowser", params);
	            	AppUtils.openBrowser(view.getContext(), url);
	            	return true;
	            }
	        });
		}
	}
    
 
 
    /**
     * With a message, the message layout and the shared deal layout (only if there is a deal) are
     * shown, and the full deal layout is hidden. With no message, only the full deal layout can
     * show, and only if there is a deal. With neither, the no-internet image follows the same
     * connectivity test as onCreate. The loading timer is stopped because no page will finish to
     * stop it.
     */
    public void updateLayout()
    {
		if (mHaveMotd)
		{
			mMotdLayout.setVisibility(View.VISIBLE);
			mFullDealLayout.setVisibility(View.GONE);
			if (mHaveDeal)
			{
				mDealLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				mDealLayout.setVisibility(View.GONE);
			}
		}
		else
		{
			mMotdLayout.setVisibility(View.GONE);
			mDealLayout.setVisibility(View.GONE);
			if (mHaveDeal)
			{
				mFullDealLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				mFullDealLayout.setVisibility(View.GONE);
			}
		}
		if (!mHaveMotd && !mHaveDeal)
		{
			boolean haveConnection = false;
			AppController app = (AppController)getApplicationContext();
	    	ConnectivityManager manager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
	    	if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable())
	    	{
	    		haveConnection = true;
	    	}
	    	if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
	    			&& manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
	    	{
	    		haveConnection = true;
	    	}
	    	if (haveConnection)
	    	{
				mNoInternetView.setVisibility(View.GONE);
				fixBackground();
	    	}
	    	else
	    	{
	    		mNoInternetView.setVisibility(View.VISIBLE);
	    		mBackgroundView.setImageDrawable(app.getData().getHomeBackground());
	    	}
			mLoading.stopLoading();
		}
    }
	/**
	 * Called from a service timer thread; the fill is posted to the UI thread because it touches
	 * views.
	 */
	@Override
	public void updateUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				fillData();
			}
		});
	}

	/**
	 * Records the downloaded file against the deal row. Images with other names, and callbacks
	 * after onDestroy, are ignored.
	 */
	@Override
	public void onDownloaded(ImageData data) {
		if (mDbDeal != null && data.getImageName().equals(IMAGE_NAME))
		{
			mDbDeal.updateThumbnail(data.getRecordId(), data.getImageFile());
		}
	}

}

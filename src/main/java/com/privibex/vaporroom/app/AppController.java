/*
 * Holds app-wide state: the parsed settings, one open database adapter per content type, two
 * reusable web views, the selected product, and a count of pending loads that drives the main
 * screen's spinner. Settings and adapters are built lazily on first request, under the shared lock
 * with a second null check so concurrent callers build each only once. Background readers bracket
 * their work with startLoading and stopLoading, and each of these posts a spinner update to the
 * main app's UI thread. InitWebViews must run before the web-view getters or DestroyWebViews,
 * which use the views without null checks.
 */
package com.privibex.vaporroom.app;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.privibex.vaporroom.app.data.ArticleDbAdapter;
import com.privibex.vaporroom.app.data.DealDbAdapter;
import com.privibex.vaporroom.app.data.DispensaryDbAdapter;
import com.privibex.vaporroom.app.data.EventDbAdapter;
import com.privibex.vaporroom.app.data.MissingMenuDbAdapter;
import com.privibex.vaporroom.app.data.MotdDbAdapter;
import com.privibex.vaporroom.app.data.ProductDbAdapter;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AppController extends Application {
	// Lock guarding lazy initialisation and the main app reference
	private static Object _syncObject = new Object();
	
	/**
	 * Becomes true only after the bundled settings parse without an exception; getData calls init
	 * only while mData is null, so a failed parse is not retried.
	 */
	private boolean mDidInit = false;
	/**
	 * Volatile so a thread that skips the lock in getData sees the reference only after init has
	 * assigned it.
	 */
	private volatile AppConfig mData;
	
	private EventDbAdapter              mEventAdapter = null;
	private ArticleDbAdapter            mArticleAdapter = null;
	private ProductDbAdapter            mProductAdapter = null;
	private MotdDbAdapter               mMotdAdapter = null;
	private MissingMenuDbAdapter        mMissingMenuAdapter = null;
	private DispensaryDbAdapter         mDispensaryAdapter = null;
	private DealDbAdapter               mDealAdapter = null;
	
	/**
	 * Either may be null until its setter runs; every use below checks for null first, so calls
	 * made before then do nothing.
	 */
	private DispensaryApp               mMainApp;
	private ContainerActivity           mContainer;
	
	// currently selected product
	private long                        mProductId;
	private String                      mProductDescription;
	private String                      mProductPrice;
	private String                      mProductLongPrice;
	
	private ArrayList<OnOrientationChangeListener> mListeners = new ArrayList<OnOrientationChangeListener>();
	
	public void setMainApp(DispensaryApp app){
		synchronized (_syncObject) {
			mMainApp = app;
		}
	}
	
	public void setContainer(ContainerActivity container){
		synchronized (_syncObject) {
			mContainer = container;
		}
	}
	
	public void LoadMainApp(){
		if(mContainer != null) mContainer.LoadApp();
	}
	
	public void ShowSelectScreen(){
		if(mContainer != null) mContainer.ShowSelectScreen();
	}
	

	/**
	 * The unlocked read returns at once after the first success; the second check under the lock
	 * stops two threads from both parsing the settings.
	 */
	public AppConfig getData(){
		if(mData == null){
			synchronized (_syncObject) {
				if(mData == null) init();
			}
		}
		
		return mData;
	}

    /**
     * Hashes the device ID, SIM serial and Android ID as strings, where a null value becomes the
     * text null through concatenation. The Android ID hash forms the high 64 bits. The low 64 bits
     * are the device-ID hash shifted left by 32 and ORed with the SIM-serial hash. The same inputs
     * always give the same id.
     */
    public String deviceUUID(Context c){
    	if(c == null)
    		return "err_null_context";
    	
    	TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

    	String tmDevice, tmSerial, androidId;
    	tmDevice = "" + tm.getDeviceId();
    	tmSerial = "" + tm.getSimSerialNumber();
    	androidId = "" + Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

    	UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
    	return "droid-" + deviceUuid.toString();
    }
    
    /**
     * Count of loads in progress, changed only under _syncObject; if stops outnumber starts it
     * drops below zero, which the indicator treats like zero.
     */
    private int numLoading = 0;
    
    /**
     * The count is read on the UI thread when the task runs, not when it is posted, so a burst of
     * start and stop calls ends with the spinner matching the latest count.
     */
    private void updateIndicator(){
    	if(mMainApp != null)
    	mMainApp.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				synchronized (_syncObject) {
		    		if(numLoading <= 0){
		    			if(mMainApp != null)
		    			mMainApp.hideLoadingSpinner();
		    	    }
		    	    else
		    	    {
		    	    	if(mMainApp != null)
		    	    	mMainApp.showLoadingSpinner();
		    	    }
				}
			}
    	});
    }
    
    /**
     * Each call needs a matching stopLoading, including on failure paths; otherwise the count
     * stays above zero and the spinner stays visible.
     */
    public void startLoading(){
    	synchronized (_syncObject) {
    		this.numLoading++;
    	}
    	
    	updateIndicator();
    }
    
    
    public void stopLoading(){
    	synchronized (_syncObject) {
    		this.numLoading--;
    	}
    	
    	updateIndicator();
    }
    
    public void changeLoadingState(String owner, boolean isLoading){
    	if(mMainApp != null)
    	mMainApp.runOnUiThread(new Runnable(){

    		@Override
    		public void run() {
    			synchronized (_syncObject) {
    				if(mMainApp != null) mMainApp.changeLoadingState(owner, isLoading);
    			}
    		}
    	});
    }
    
    // the feeds write English day and month names, whatever the device's language
    private static final DateFormat    xmlFormat  = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	private static final DateFormat    xmlFormat2 = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss z", Locale.US);
	private static final DateFormat    xmlFormat3 = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss", Locale.US);
	
    // synchronized: the services' timer threads parse at the same time, and a DateFormat is not thread-safe
    public static synchronized Date ParseDate(String dateString){
	   // Tries the layouts in order and returns the first result. The order is: a numeric zone
	   // such as +0000, then a zone name, then no zone (read in the default time zone), then the
	   // numeric layout again after replacing each UTC with +0000. Returns null if all four fail.
	   // DateFormat.parse(String) may stop before the end of the text, so the zone-less layout
	   // also accepts strings that end in an unread zone.
	   Date date = null;
	   
	   try{
		   date = xmlFormat.parse(dateString);
	   }
	   catch(ParseException e){
		   try{
			   date = xmlFormat2.parse(dateString);
		   }
		   catch(ParseException e2){
			   try{
				   date = xmlFormat3.parse(dateString);
			   }
			   catch(ParseException e3){
				   try{
					   String alt = dateString.replaceAll("UTC", "+0000");
					   date = xmlFormat.parse(alt);
				   }
				   catch(ParseException e4){
					   date = null;
				   }
			   }
		   }
	   }
	   
	   return date;
   }
    
	public void registerListener(OnOrientationChangeListener listener) {
        mListeners.add(listener);
    }
	
    public void unRegisterListener(OnOrientationChangeListener listener) {
        mListeners.remove(listener);
    }
    
    /**
     * The loop walks the live list, so a listener must not register or unregister from inside
     * orientationChanged; that would throw ConcurrentModificationException.
     */
    public void notifyOrientationChanged() {
        for(OnOrientationChangeListener l : mListeners) {
            l.orientationChanged();
        }
    }

	/**
	 * The first call builds and opens the event adapter under the lock, and later calls return the
	 * same instance; the other adapter getters repeat this pattern.
	 */
	public EventDbAdapter getEventDbAdapter() {
		if(mEventAdapter == null){
			synchronized (_syncObject) {
				if(mEventAdapter == null){
					mEventAdapter = new EventDbAdapter(this);
					mEventAdapter.open();
				}
			}
		}
		
		return mEventAdapter;
	}

	
	public ArticleDbAdapter getArticleDbAdapter() {
		if(mArticleAdapter == null){
			synchronized (_syncObject) {
				if(mArticleAdapter == null){
					mArticleAdapter = new ArticleDbAdapter(this);
					mArticleAdapter.open();
				}
			}
		}
		
		return mArticleAdapter;
	}

	
	public ProductDbAdapter getProductDbAdapter() {
		if(mProductAdapter == null){
			synchronized (_syncObject) {
				if(mProductAdapter == null){
					mProductAdapter = new ProductDbAdapter(this);
					mProductAdapter.open();
				}
			}
		}
		
		return mProductAdapter;
	}

	public MotdDbAdapter getMotdDbAdapter() {
		if(mMotdAdapter == null){
			synchronized (_syncObject) {
				if(mMotdAdapter == null){
					mMotdAdapter = new MotdDbAdapter(this);
					mMotdAdapter.open();
				}
			}
		}
		
		return mMotdAdapter;
	}

	public MissingMenuDbAdapter getMissingMenuDbAdapter() {
		if(mMissingMenuAdapter == null){
			synchronized (_syncObject) {
				if(mMissingMenuAdapter == null){
					mMissingMenuAdapter = new MissingMenuDbAdapter(this);
					mMissingMenuAdapter.open();
				}
			}
		}
		
		return mMissingMenuAdapter;
	}


	public DispensaryDbAdapter getDispensaryDbAdapter() {
		if(mDispensaryAdapter == null){
			synchronized (_syncObject) {
				if(mDispensaryAdapter == null){
					mDispensaryAdapter = new DispensaryDbAdapter(this);
					mDispensaryAdapter.open();
				}
			}
		}
		
		return mDispensaryAdapter;
	}

	
	public DealDbAdapter getDealDbAdapter() {
		if(mDealAdapter == null){
			synchronized (_syncObject) {
				if(mDealAdapter == null){
					mDealAdapter = new DealDbAdapter(this);
					mDealAdapter.open();
				}
			}
		}
		
		return mDealAdapter;
	}
	
	private WebView mWebView;
	private WebView mWebViewJS;
	
	/**
	 * Both views fill their parent and have a transparent background. Only mWebViewJS turns
	 * JavaScript on; mWebView keeps the WebView default, which is off. Both skip the cache and
	 * turn off file access, plugins, saved form data, saved passwords, extra windows and zoom, and
	 * both default to UTF-8.
	 */
	public void InitWebViews(Context c){
		mWebView = new WebView(c);
		mWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		
		mWebViewJS = new WebView(c);
		mWebViewJS.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mWebViewJS.setBackgroundColor(Color.TRANSPARENT);
		
		WebSettings webSettings = mWebViewJS.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setAllowFileAccess(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setPluginsEnabled(false);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setSupportZoom(false);
		webSettings.setDefaultTextEncodingName("utf-8");
		
		webSettings = mWebView.getSettings();
		webSettings.setAllowFileAccess(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setPluginsEnabled(false);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setSupportZoom(false);
		webSettings.setDefaultTextEncodingName("utf-8");
	}
	
	/**
	 * Nulls the fields after destroying the views, so InitWebViews must run again before the next
	 * getter call or a second destroy.
	 */
	public void DestroyWebViews(){
		mWebView.destroy();
		mWebView = null;
		mWebViewJS.destroy();
		mWebViewJS = null;
	}
	
	/**
	 * Wipes cache, history, form data, find matches, SSL choices and the shown page on every call,
	 * so each caller starts from a blank view.
	 */
	public WebView getWebView() {
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.clearFormData();
		mWebView.clearMatches();
		mWebView.clearSslPreferences();
		mWebView.clearView();
		
		return mWebView;
	}
	
	public WebView getWebViewJS() {
		mWebViewJS.clearCache(true);
		mWebViewJS.clearHistory();
		mWebViewJS.clearFormData();
		mWebViewJS.clearMatches();
		mWebViewJS.clearSslPreferences();
		mWebViewJS.clearView();
		
		return mWebViewJS;
	}
	
	public long getProductId() {
		return mProductId;
	}
	
	public void setProductId(long value) {
		mProductId = value;
	}
	
	public String getProductDescription() {
		return mProductDescription;
	}
	
	public void setProductDescription(String value) {
		mProductDescription = value;
	}
	
	public String getProductPrice() {
		return mProductPrice;
	}
	
	public void setProductPrice(String value) {
		mProductPrice = value;
	}
	
	public String getProductLongPrice() {
		return mProductLongPrice;
	}
	
	public void setProductLongPrice(String value) {
		mProductLongPrice = value;
	}
	
	/**
	 * Uses mData directly, so getData must have run first. A default choice stores the id as the
	 * default profile; otherwise the default flag is cleared and the stored id set to -1.
	 */
	public void selectProfile(final long profileId, boolean isDefault){
		mData.selectProfile(profileId);
		if(isDefault){
			mData.setUseDefaultProfile(true);
			mData.setDefaultProfileId(profileId);
		}
		else{
			mData.setUseDefaultProfile(false);
			mData.setDefaultProfileId(-1L);
		}
	}
	


	/**
	 * Called only from getData under _syncObject. The AppConfig is its own SAX content handler and
	 * fills itself as the bundled XML is read.
	 */
	private void init(){
		if(!this.mDidInit){
			// others see the settings only once they are parsed (getData does not lock when mData is set)
			AppConfig data = new AppConfig(this);
			try {
			    // Get the XMLReader of the SAXParser we created
			    SAXParserFactory spf = SAXParserFactory.newInstance();
			    spf.setNamespaceAware(true);
			    SAXParser sp = spf.newSAXParser();
			    XMLReader xr = sp.getXMLReader();
			    
			    // Set the ContentHandler of the XMLReader
			    xr.setContentHandler(data);
			    
		    	Resources res = getResources();
			    
				// Parse the xml-data from the bundled settings resource
			    try (InputStream in = res.openRawResource(R.raw.settings)) {
			    	xr.parse(new InputSource(in));
			    }
			    
			    // Reached only when parsing completes; on any exception a toast shows the error
			    // and the flag stays false.
			    this.mDidInit = true;
			} catch (Exception e) {
				AppUtils.ShowLongToast(this, "Parse error - " + e.toString());
			}
			// Assigned whether or not parsing succeeded, so after a failure getData returns
			// whatever the handler filled in before the error.
			mData = data;
		}
	}
}

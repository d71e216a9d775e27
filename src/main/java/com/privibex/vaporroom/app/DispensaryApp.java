/*
 * Hosts the main tabbed screen, where five tabs each launch their own activity and a loading box
 * covers the tab content while the current tab's entry in a per-tab loading map is true. A banner
 * area shows ads from one of two sources, chosen on each resume by the data's AdWhirl flag. With
 * the flag set, onResume builds an AdWhirl layout into which a Jumptap view can be posted.
 * Otherwise a timer repeatedly fetches custom ad XML, and the handler it parses with is given this
 * activity, whose DisplayAd sets the ad button. Each resume also starts a background thread that
 * calls the login URL and parses the reply with a LoginHandler.
 */
package com.privibex.vaporroom.app;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;

import com.admob.android.ads.AdManager;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.flurry.android.FlurryAgent;
import com.jumptap.adtag.JtAdView;
import com.jumptap.adtag.JtAdViewListener;
import com.jumptap.adtag.JtAdWidgetSettings;
import com.jumptap.adtag.JtAdWidgetSettingsFactory;
import com.jumptap.adtag.utils.JtException;
import com.privibex.vaporroom.app.handlers.CustomAdHandler;
import com.privibex.vaporroom.app.handlers.LoginHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class DispensaryApp
	extends TabActivity
	implements IAdDisplay, View.OnClickListener, TabHost.OnTabChangeListener,
		IRegisterUser, AdWhirlLayout.AdWhirlInterface, JtAdViewListener
{
	private static final String TAG = "DispensaryApp";

	/**
	 * Created anew on each resume in custom-ad mode and cancelled in onPause; it stays null until
	 * the first such resume.
	 */
	private Timer timer;

	private ImageButton mAdButton = null;
	private AdWhirlLayout mAdView = null;
	/**
	 * Written by DisplayAd and read by onClick; while it is null, clicks on the ad button do
	 * nothing.
	 */
	private URL mLinkURL = null;
	private ImageView mLogoView = null;
	private LinearLayout mLoadingBox = null;
	private FrameLayout mAdContainer = null;
	/**
	 * Taken out of the layout in onCreate and later posted into the AdWhirl layout, which becomes
	 * its parent.
	 */
	private FrameLayout mJumptapContainer = null;

	private ProgressBar mLoadingSpinner = null;
	private FrameLayout mMainContent = null;
	/**
	 * Keyed by tab tag; only the current tab's entry decides whether the loading box shows.
	 */
	private HashMap<String, Boolean> mLoadingStates;

	private JtAdView jAdView = null;
	private Drawable mImage = null;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret;
		if(!((AppController) getApplicationContext()).getData().hasOneProfile()) {
	        MenuInflater inflater = getMenuInflater();
	        inflater.inflate(R.menu.main_menu, menu);
			ret = true;
		}
		else {
			ret = false;
		}
		return ret;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()) {
			case R.id.select_option:
				((AppController) getApplicationContext()).ShowSelectScreen();
				break;
			// Any other item goes to the superclass, and its result is returned.
			default:
				ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.w(TAG, "onCreate");


		setContentView(R.layout.main);
        mAdContainer = (FrameLayout)findViewById(R.id.ad_container);

		mJumptapContainer = (FrameLayout)findViewById(R.id.jumptap_container);
		// Detached so that it can later be added to the AdWhirl layout, because an Android view
		// can have only one parent.
		mAdContainer.removeView(mJumptapContainer);

		// loading states
		mLoadingStates = new HashMap<String, Boolean>();
		// Every tab starts as not loading, and updateLoadingState treats a tag missing from this
		// map the same way.
		mLoadingStates.put("menu", false);
		mLoadingStates.put("calendar", false);
		mLoadingStates.put("news", false);
		mLoadingStates.put("home", false);
		mLoadingStates.put("about", false);

		ImageFetcher.Init(getApplicationContext());

        Resources res = getResources(); // Resource object to get Drawables
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;  // Reusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab

		AppController app = (AppController) getApplicationContext();
		app.InitWebViews(this);
		// The controller keeps this activity as its main app until onDestroy clears it.
		app.setMainApp(this);

		mMainContent = (FrameLayout)findViewById(android.R.id.tabcontent);
		mLoadingBox = (LinearLayout)findViewById(R.id.loading_box);
		mLoadingSpinner = (ProgressBar)findViewById(R.id.loading_spinner);
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, HomeActivity.class);

        // Initialize a TabSpec for each tab and add it to the TabHost
        spec = tabHost.newTabSpec("home").setIndicator("Home",
		                      res.getDrawable(R.drawable.home_tab))
                  .setContent(intent);
        tabHost.addTab(spec);

		// Home is the only tab added so far, so index 0 is home, and its event is sent here
		// because the change listener is attached only on the next line.
		tabHost.setCurrentTab(0);
		FlurryAgent.onEvent("SelectHomeTab", ((AppController) getApplicationContext()).getData().getDefaultEventData());
		tabHost.setOnTabChangedListener(this);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, CalendarActivity.class);
		spec = tabHost.newTabSpec("calendar").setIndicator("Calendar",
			             res.getDrawable(R.drawable.calendar_tab))
                 .setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, MenuActivity.class);
		spec = tabHost.newTabSpec("menu").setIndicator("Menu",
			             res.getDrawable(R.drawable.menu_tab))
                 .setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, AboutActivity.class);
		spec = tabHost.newTabSpec("about").setIndicator("About",
			             res.getDrawable(R.drawable.about_tab))
                  .setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, NewsFeedActivity.class);
		spec = tabHost.newTabSpec("news").setIndicator("News",
			             res.getDrawable(R.drawable.news_tab))
		          .setContent(intent);
		tabHost.addTab(spec);

		// The ad button shows custom ads and is hidden by onResume in AdWhirl mode.
		mAdButton = (ImageButton)findViewById(R.id.adButton);
		mLogoView = (ImageView)findViewById(R.id.logo_view);
		mLogoView.setImageDrawable(app.getData().getLogo());
		mAdButton.setOnClickListener(this);

    }

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.w(TAG, "onRestart");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onEndSession in onStop so each visible period is one analytics session.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
		FlurryAgent.onEvent("FinishLoading", ((AppController) getApplicationContext()).getData().getDefaultEventData());
		Log.w(TAG, "onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		Log.w(TAG, "onStop");
	}

	@Override
	public void showEmailDialog() {
		// the login runs on its own thread: the dialog is shown on the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				// Skips the dialog if the activity is finishing by the time the runnable runs,
				// since a dialog needs a live window.
				if(isFinishing())
					return;
				EmailDialog dialog = new EmailDialog(DispensaryApp.this, ((AppController) getApplicationContext()).getData().getName(), new OnReadyListener());
				dialog.show();
			}
		});
	}

	public void showLoadingBox() {
		mLoadingBox.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the tab content's layout space while the box covers it.
		mMainContent.setVisibility(View.INVISIBLE);
	}
	public void hideLoadingBox() {
		mLoadingBox.setVisibility(View.GONE);
		mMainContent.setVisibility(View.VISIBLE);
	}

	public void showLoadingSpinner() {
		mLoadingSpinner.setVisibility(View.VISIBLE);
	}
	public void hideLoadingSpinner() {
			mLoadingSpinner.setVisibility(View.GONE);
	}

	/**
	 * Only the current tab's flag matters; with news marked loading and home current, the box
	 * stays hidden until the user switches to news and onTabChanged calls this again.
	 */
	private void updateLoadingState() {
		String tab = getTabHost().getCurrentTabTag();
		Boolean isLoading = mLoadingStates.get(tab);
		// A tag absent from the map counts as not loading.
		if(isLoading == null) {
			hideLoadingBox();
		} else if(isLoading) {
			showLoadingBox();
		} else {
			hideLoadingBox();
		}
	}

	/**
	 * Stores the flag even for a tab that is not shown, so a later switch to it shows the right
	 * state.
	 */
	public void changeLoadingState(String targetTab, boolean isLoading) {
		mLoadingStates.put(targetTab, isLoading);
		updateLoadingState();
	}
	@Override
	protected void onPause() {
		super.onPause();
		Log.w(TAG, "onPause");
		// Only custom-ad mode has a timer to cancel; AdWhirl mode stops nothing here.
		if(!((AppController) getApplicationContext()).getData().getUseAdWhirl()) {
			_shutdownService();
			AppUtils.ShowLongToast(this, "AdService stopped");
		}
	}

	@Override
	public void onNoAdFound(JtAdView jtAdView, int errorCode) {

		Log.w("Jumptap", "onNoAdFound");
		jumptapNoAd();

	}
	@Override
	public void onNewAd(JtAdView jtAdView, int adIndex, String adId)
	{
		Log.w("Jumptap", "onNewAd");

		// If the Jumptap container is not yet inside the AdWhirl layout it is posted there through
		// the layout's handler; otherwise it is brought in front of the other ad views.
		if (mJumptapContainer.getParent() != mAdView) {
			mAdView.handler.post(new AdWhirlLayout.ViewAdRunnable(mAdView, mJumptapContainer));
		} else {
			mAdView.bringChildToFront(mJumptapContainer);
		}

		// After a Jumptap ad arrives, the rollover is reset and the next rotation is scheduled on
		// AdWhirl's delayed path.
		mAdView.adWhirlManager.resetRollover();
		mAdView.rotateThreadedDelayed();

	}

	@Override
	public void onInterstitialDismissed(JtAdView jtAdView, int adIndex)
	{
		Log.w("Jumptap", "onInterstitialDismissed");
	}

	@Override
	public void onFocusChange(JtAdView jtAdView, int adIndex, boolean adFocused)
	{
		Log.w("Jumptap", "onFocusChange");
	}

	@Override
	public void onAdError(JtAdView jtAdView, int adIndex, int errorCode)
	{
		Log.w("Jumptap", "onAdError");
		jumptapNoAd();
	}

	/**
	 * Asks AdWhirl to rotate to another network at once; used whenever Jumptap reports no ad or an
	 * error.
	 */
	private void jumptapNoAd() {
		mAdView.rotateThreadedNow();
	}

	/**
	 * Synchronized so two calls cannot both see jAdView as null and build two views. Returns true
	 * only when this call created the view; false means it already existed or creation threw.
	 */
	private synchronized boolean initJumptap() {
		boolean ran = false;
		if(jAdView != null) {
			ran = false;
		} else {
			JtAdWidgetSettings s = JtAdWidgetSettingsFactory.createWidgetSettings(); 
			s.setPublisherId(getResources().getString(R.string.jumptap_publisher));
			s.setSpotId(getResources().getString(R.string.jumptap_spot));
			s.setSiteId(getResources().getString(R.string.jumptap_site));
			s.setRefreshPeriod(0);
			s.setApplicationVersion(getResources().getString(R.string.version));
			s.setApplicationId(getResources().getString(R.string.app_package));
			s.setBackgroundColor(0);
			try {
				jAdView = new JtAdView(this, s);
				jAdView.setAdViewListener(this);

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				mJumptapContainer.addView(jAdView, layoutParams);
				mJumptapContainer.invalidate();
				// Posted through AdWhirl's handler so the container is placed into the layout on
				// that handler's thread.
				mAdView.handler.post(new AdWhirlLayout.ViewAdRunnable(mAdView, mJumptapContainer));
				ran = true;
			} catch (JtException ex) {
				Log.e("Jumptap", "caught exception on create ad view, " + ex.toString());
				ran = false;
			}
		}
		return ran;
	}

	/**
	 * When no new view was created, it falls back in order: a null view (creation failed) lets
	 * AdWhirl rotate on, a view outside the layout is posted again, and a placed view is asked for
	 * a fresh ad.
	 */
	public void jumpTapDisplay() {
		if(!initJumptap()) {
			if(jAdView == null) {
				jumptapNoAd();
			} else if (mJumptapContainer.getParent() != mAdView) {
				mAdView.handler.post(new AdWhirlLayout.ViewAdRunnable(mAdView, mJumptapContainer));
			} else {
				jAdView.refreshAd();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.w(TAG, "onResume");
		AppController app = (AppController) getApplicationContext();
		if(app.getData().getUseAdWhirl()) {
			AdManager.setTestDevices( new String[] {
				"49B65834CB69B9CA8B230FD8067EBF91",
			  } );
			// The config expiry is 1000 ms * 60 * 5 = 300000 ms, five minutes.
			AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
			AdWhirlTargeting.setTestMode(false);
			// The layout is built once and reused across resumes until onDestroy drops it.
			if(mAdView == null) {
				mAdView = new AdWhirlLayout(this, app.getData().getAdWhirlApiKey());
				mAdView.setAdWhirlInterface(this);

				// A 320x52 dp slot used as both minimum and maximum size; at density 1.5 it
				// becomes 480x78 pixels.
				float diWidth = 320;
				float diHeight = 52;
				float density = getResources().getDisplayMetrics().density;
				mAdView.setAdWhirlInterface(this);
				mAdView.setMaxWidth((int)(diWidth * density));
				mAdView.setMaxHeight((int)(diHeight * density));
				mAdView.setMinimumWidth((int)(diWidth * density));
				mAdView.setMinimumHeight((int)(diHeight * density));
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int)(diWidth * density), (int)(diHeight * density));
				layoutParams.gravity = Gravity.CLIP_VERTICAL;

				mAdContainer.addView(mAdView, layoutParams);
				mAdContainer.invalidate();
			}
			mAdButton.setVisibility(View.GONE);
			mAdView.setVisibility(View.VISIBLE);
		} else {
			mAdButton.setVisibility(View.VISIBLE);
			if(mAdView != null) {
				mAdView.setVisibility(View.GONE);
			}
			// A new Timer is needed each resume because onPause cancels the old one, and a
			// cancelled java.util.Timer cannot schedule again.
			timer = new Timer();
			_startService();
			AppUtils.ShowLongToast(this, "AdService started");

		}
		// the login waits on the network: off the UI thread
		new Thread(new Runnable() {
			public void run() {
				loginDevice();
			}
		}).start();
	}
	/**
	 * Builds the login query from the device UUID, a fixed device name and the version string,
	 * then streams the reply through LoginHandler. Any failure is only logged, and because the
	 * catch covers every Exception, stopLoading always runs after startLoading.
	 */
	private void loginDevice() {
		AppController app = (AppController) getApplicationContext();
		app.startLoading();
		try {
			String url_string = app.getData().getLoginURL().toString() + "?" +
								"uuid=" + app.deviceUUID(getApplicationContext()) +
								"&device=Droid" +
								"&version=" + getResources().getString(R.string.version);
			URL url = new URL(url_string);
			url.openConnection();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			/* Create a new ContentHandler and apply it to the XML-Reader*/
			LoginHandler login_handler = new LoginHandler(this);
			xr.setContentHandler(login_handler);
			// The stream is closed even when parsing throws.
			try (InputStream in = url.openStream()) {
				xr.parse(new InputSource(in));
			}
		} catch (Exception e) {
			Log.e(TAG, "Error: " +  e.getMessage());
		}
		app.stopLoading();

	}

	@Override
	public void DisplayAd(URL link, Drawable image) {
		Log.w(TAG, "Got ad with link: " + link);
		mLinkURL = link;
		mImage = image;
		runOnUiThread(new Runnable() {
			public void run() {
				if(mAdButton != null) {
					mAdButton.setImageDrawable(mImage);
				}
			}
		});
		
	}
	@Override
	public void onClick(View v) {
		if(mLinkURL != null) {
			Map<String, String> params = ((AppController) getApplicationContext()).getData().getDefaultEventData();
			// The page title tells the analytics event that the browser was opened from the
			// built-in ad.
			params.put("pageTitle", "Built-in Advertisement");
			FlurryAgent.onEvent("ShowBrowser", params);
			AppUtils.openBrowser(this, mLinkURL.toString());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");
		AppController app = (AppController) getApplicationContext();
		// Clears the controller's reference to this activity, matching setMainApp in onCreate.
		app.DestroyWebViews();
		app.setMainApp(null);
		mAdButton = null;
		mAdView = null;
		mAdContainer = null;
		mLinkURL = null;
		mLogoView = null;
		jAdView = null;
		mJumptapContainer = null;
	}

	private void _startService() {
		// The first fetch runs at once (delay 0) and then repeats every getAdsUpdatePeriod
		// seconds; a period of 30 gives 30000 ms.
		timer.scheduleAtFixedRate( new TimerTask() {
			public void run() {
				_readCustomAdData();
			}
		}, 0, ((AppController) getApplicationContext()).getData().getAdsUpdatePeriod() * 1000);
		Log.i(getClass().getSimpleName(), "Timer started!!!");
	}

	/**
	 * Runs on the timer thread and brackets the fetch with startLoading and stopLoading; the
	 * handler is given this activity so parsed ads can reach DisplayAd.
	 */
	private void _readCustomAdData() {

		AppController controller = (AppController)getApplicationContext();

		try {
			controller.startLoading();
			URL url = controller.getData().getCustomAdURL();
			url.openConnection();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			/* Create a new ContentHandler and apply it to the XML-Reader*/
			CustomAdHandler custom_ad_handler = new CustomAdHandler(this);
			xr.setContentHandler(custom_ad_handler);
			try (InputStream in = url.openStream()) {
				xr.parse(new InputSource(in));
			}
		} catch (Exception e) {
			AppUtils.ShowLongToast(this, "Error: " +  e.getMessage());
		}
		controller.stopLoading();
	}

	private void _shutdownService() {
		// The timer is still null if no custom-ad resume has happened yet.
		if (timer != null) {
			timer.cancel();
		}
		Log.i(getClass().getSimpleName(), "Timer stopped!!!");
	}

	/**
	 * Sends the dialog's result to the register URL as uuid, response 1 or 0 for did_register, and
	 * the encoded email and name; the reply and any failure are only logged.
	 */
	private class OnReadyListener implements EmailDialog.ReadyListener {
		@Override
		public void ready(String email, String name, boolean did_register) {
			String resp;
			if(did_register)
				resp = "1";
			else
				resp = "0";
			Log.w("EMAIL", email + " - " + name);
			AppController app = (AppController) getApplicationContext();
			URL register_url, base_url;
			base_url = app.getData().getRegisterURL();

			try {
				register_url = new URL(base_url.toString() + "?" +
						 "uuid=" + app.deviceUUID(getApplicationContext()) +
						 "&response=" + resp +
						 "&email=" + URLEncoder.encode(email, "UTF-8") +
						 "&name=" + URLEncoder.encode(name));
				URLConnection connection = register_url.openConnection();
				connection.connect();
				Log.i(TAG, "Got register data: " + connection.getContent().toString());
			} catch (MalformedURLException e) {
				Log.w(TAG, "Register failed: " + e.toString());
			} catch (UnsupportedEncodingException e) {
				Log.w(TAG, "Register failed: " + e.toString());
			} catch (IOException e) {
				Log.w(TAG, "Register failed: " + e.toString());
				e.printStackTrace();
			}

		}

	}


	@Override
	public void adWhirlGeneric() {
		
	}

	/**
	 * Sends one analytics event for the selected tab, then refreshes the loading box for the newly
	 * shown tab.
	 */
	public void onTabChanged(String tabTag) {
		if(tabTag == "menu")
			FlurryAgent.onEvent("SelectMenuTab", ((AppController) getApplicationContext()).getData().getDefaultEventData());
		else if(tabTag == "calendar")
			FlurryAgent.onEvent("SelectCalendarTab", ((AppController) getApplicationContext()).getData().getDefaultEventData());
		else if(tabTag == "home")
			FlurryAgent.onEvent("SelectHomeTab", ((AppController) getApplicationContext()).getData().getDefaultEventData());
		else if(tabTag == "about")
			FlurryAgent.onEvent("SelectAboutTab", ((AppController) getApplicationContext()).getData().getDefaultEventData());
		else if(tabTag == "news")
			FlurryAgent.onEvent("SelectNewsTab", ((AppController) getApplicationContext()).getData().getDefaultEventData());
		updateLoadingState();
	}
}

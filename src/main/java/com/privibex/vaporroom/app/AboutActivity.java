package com.privibex.vaporroom.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.privibex.vaporroom.app.data.DispensaryDbAdapter;
import com.privibex.vaporroom.app.handlers.DispensaryHandler;

import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Shows the first dispensary row from the database, seeds it from bundled XML when empty, and
 * refreshes whenever AboutService reports new data.
 */
public class AboutActivity extends Activity implements ServiceUpdateUIListener, OnImageDownloadedListener, View.OnClickListener, OnOrientationChangeListener {
    private DispensaryDbAdapter mDbAdapter;
    private Cursor mCursor;
    private Button mPhone;
    private TextView mText;
    private Button mAddress;
    private Button mEmail;
    private Button mWebsite;
    private Button mVideo;
    private Button mPhotos;
    
    private String sAddress;
    private String sPhone;
    private String sEmail;
    private String sWebsite;
    private String sVideo;
    private Long sKey;
    private static final String TAG = "AboutActivity";
    private boolean didResume = false;
    private ImageFetcher mFetcher;
    private static final String IMAGE_NAME = "about/profile";
    private ImageView mBackgroundView;
    
    /**
     * Read-and-clear: true at most once per onResume, so the service's one-second poll triggers a
     * single read attempt per resume.
     */
    public boolean getDidResume(){
    	boolean ret = didResume;
    	didResume = false;
    	return ret;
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
    public void onResume() {
    	super.onResume();
    	Log.w(TAG, "onResume");
    	// Set before the views are rebuilt; the service picks this flag up on its next poll and
    	// starts a read.
    	didResume = true;
    	// destroyViews dereferences the view fields, so it relies on onCreate having already
    	// called createViews.
    	destroyViews();
    	createViews();
        // Jam some data in
        fillData();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "onDestroy");
        destroyViews();
        
        // Stop the service using the startService
        Intent svc = new Intent(this, AboutService.class);
        // The listener is cleared right after, so a download still running sees null and skips its
        // UI callback.
        stopService(svc);
        // Kill our listener
        AboutService.setUpdateListener(null);
        AppController app = (AppController)getApplicationContext();
        app.unRegisterListener(this);
        // Get rid of the image fetcher
        mFetcher.removeListener(this);
        System.gc();
    }
    
    /**
     * This should be called whenever the UI is displayed
     */
    private void createViews() {
    	// Inflate our UI from its XML layout description.
        setContentView(R.layout.about);
        
        // Lookup the button from the XML layout that 
        // we just loaded
        mAddress = (Button) findViewById(R.id.about_address);
        mPhone = (Button) findViewById(R.id.about_phone);
        mEmail = (Button) findViewById(R.id.about_email);
        mText = (TextView) findViewById(R.id.about_text);
        mWebsite = (Button) findViewById(R.id.about_website);
        mVideo = (Button) findViewById(R.id.about_video);
        mPhotos = (Button) findViewById(R.id.about_photos);
        mBackgroundView = (ImageView) findViewById(R.id.background_about);
        AppController app = (AppController)getApplicationContext();
    	mBackgroundView.setImageDrawable(app.getData().getAboutBackground());

        mAddress.setOnClickListener(this);
        mPhone.setOnClickListener(this);
        mEmail.setOnClickListener(this);
        mWebsite.setOnClickListener(this);
        mVideo.setOnClickListener(this);
        mPhotos.setOnClickListener(this);
    }
    
    /**
     * This should be called whenever the UI is about to be destroyed
     */
    private void destroyViews() {
    	// Requires createViews to have run first, or these fields are null.
    	mAddress.setOnClickListener(null);
    	mPhone.setOnClickListener(null);
    	mEmail.setOnClickListener(null);
    	mWebsite.setOnClickListener(null);
    	mVideo.setOnClickListener(null);
    	mPhotos.setOnClickListener(null);
    }
    
	@Override
	public void orientationChanged() {
		// setContentView in createViews inflates fresh views, so fillData must run again to
		// populate them.
		destroyViews();
		createViews();
		
		// Jam some data in
        fillData();
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate");
        
        // Views must exist before fillData writes into them.
        createViews();
        
        AppController app = (AppController)getApplicationContext();
        // Paired with unRegisterListener in onDestroy.
        app.registerListener(this);
        
        mDbAdapter = app.getDispensaryDbAdapter();
        
        // Get the image fetcher
        mFetcher = ImageFetcher.GetInstance();
        mFetcher.addListener(this);
        
        // Start the service using the startService
        try {
        	// Set before starting the service because its first timer run happens at once and does
        	// nothing while the listener is null.
        	AboutService.setUpdateListener(this);
            Intent i = new Intent(this, AboutService.class);
            startService(i);
        } catch(Exception e) {
        	AppUtils.ShowLongToast(this, "UI error: " + e.toString());
        }
        
        // Runs before fillData so a first launch with an empty database still has rows to show.
        readLocalData();
        
        // Jam some data in
        fillData();
    }


    public void onClick(View v) {
    	if (v.equals(mPhone)) {
    		FlurryAgent.onEvent("CallDispensaryPhone", ((AppController)getApplicationContext()).getData().getDefaultEventData());
    		AppUtils.dialPhone(this, sPhone);
    	} else if (v.equals(mWebsite)) {
    		Map<String,String> params = ((AppController)getApplicationContext()).getData().getDefaultEventData();
    		params.put("pageTitle", "Dispensary Website");
    		FlurryAgent.onEvent("ShowBrowser", params);
    		AppUtils.openBrowser(this, sWebsite);
    	} else if (v.equals(mVideo)) {
    		FlurryAgent.onEvent("ShowDispensaryVideo", ((AppController)getApplicationContext()).getData().getDefaultEventData());
    		AppUtils.openBrowser(this, sVideo);
    	} else if (v.equals(mAddress)) {
    		FlurryAgent.onEvent("ShowDispensaryAddress", ((AppController)getApplicationContext()).getData().getDefaultEventData());
    		AppUtils.showAddress(this, sAddress);
    	} else if (v.equals(mEmail)) {
    		FlurryAgent.onEvent("SendDispensaryEmail", ((AppController)getApplicationContext()).getData().getDefaultEventData());
    		AppUtils.composeMail(this, sEmail);
    	} else if (v.equals(mPhotos)) {
    		FlurryAgent.onEvent("ShowGallery", ((AppController)getApplicationContext()).getData().getDefaultEventData());
    		Intent i = new Intent(this, GalleryActivity.class);
    		// sKey stays null until fillData has read a row.
    		i.putExtra(GalleryActivity.KEY_KEY, sKey);
    		startActivity(i);
    	}
    }
    
    private void readLocalData(){
    	Cursor cursor = mDbAdapter.fetchAllDispensaries();
        // Only the row count matters; once any rows exist, the bundled XML is never read again.
        boolean haveData = cursor.getCount() > 0;
        cursor.deactivate();
        cursor.close();
        
		// If we have no data, then read in the local data xml
		if (!haveData) {
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				DispensaryHandler handler = new DispensaryHandler(mDbAdapter);
				xr.setContentHandler(handler);
	            Resources res = getResources();
				// Closes the raw resource stream even when parsing throws.
				try (InputStream in = res.openRawResource(R.raw.about)) {
					xr.parse(new InputSource(in));
				}
			} catch (Exception e) {
				// Parse failures are reported and swallowed; onCreate continues to fillData either
				// way.
				AppUtils.ShowLongToast(this, "Parse error - " + e.toString());
			}
		}
    }
    
    /**
     * This activity must load data into the UI from data that the
     * AboutService is filling in the background
     */
    private void fillData() {
    	// Make sure the database adapter is not null
    	if (mDbAdapter != null) {
			// Possibly remove the old mCursor
	    	if (mCursor != null) {
	    		// Stop managing before closing so the activity does not later requery or close a
	    		// cursor that is already closed; this keeps repeated refreshes from piling up
	    		// cursors.
	    		stopManagingCursor(mCursor);
	    		mCursor.deactivate();
	    		mCursor.close();
	    		mCursor = null;
	    	}
	    	
	    	// Get all of the rows from the database
	        mCursor = mDbAdapter.fetchAllDispensaries();
	        startManagingCursor(mCursor);
	        
	        // Make sure there is something in the DB
	        if (mCursor.getCount() > 0) {

	            // Move to the first row
	        	mCursor.moveToFirst();
	        	
	        	// Get the data out of the returned cursor and attach it to the TextView
	        	String text = mCursor.getString(mCursor.getColumnIndexOrThrow("about"));
	        	sKey = mCursor.getLong(mCursor.getColumnIndexOrThrow("key"));
	        	sPhone = mCursor.getString(mCursor.getColumnIndexOrThrow("phone"));
	        	sAddress = mCursor.getString(mCursor.getColumnIndexOrThrow("address"));
	        	sEmail = mCursor.getString(mCursor.getColumnIndexOrThrow("email"));
	        	sWebsite = mCursor.getString(mCursor.getColumnIndexOrThrow("website"));
	        	sVideo = mCursor.getString(mCursor.getColumnIndexOrThrow("video"));
	        	
	        	
	        	mText.setText(text);
	        	mPhone.setText(sPhone);
	        	mAddress.setText(sAddress);
	        	// Only show the email if it's filled in
	        	if (sEmail == null) {
	        		mEmail.setVisibility(View.GONE);
	        	} else {
	        		mEmail.setVisibility(View.VISIBLE);
	        		mEmail.setText(sEmail);
	        	}
	        	
	        	// Only show the video link if it's filled in
	        	if (sVideo == null) {
	        		mVideo.setVisibility(View.GONE);
	        	} else {
	        		mVideo.setVisibility(View.VISIBLE);
	        	}
	        	
	        	// Only show the website link if it's filled in
	        	if (sWebsite == null) {
	        		mWebsite.setVisibility(View.GONE);
	        	} else {
	        		mWebsite.setVisibility(View.VISIBLE);
	        	}
	        	
	        	// Only display the photo button if at least one image URL is present
	        	String image1Url = mCursor.getString(mCursor.getColumnIndexOrThrow("image1_url"));
	        	String image2Url = mCursor.getString(mCursor.getColumnIndexOrThrow("image2_url"));
	        	String image3Url = mCursor.getString(mCursor.getColumnIndexOrThrow("image3_url"));
	        	String image4Url = mCursor.getString(mCursor.getColumnIndexOrThrow("image4_url"));
	        	String image5Url = mCursor.getString(mCursor.getColumnIndexOrThrow("image5_url"));
	        	// Any single non-null URL is enough to show the gallery button.
	        	if (image1Url == null && image2Url == null && image3Url == null && image4Url == null && image5Url == null) {
	        		mPhotos.setVisibility(View.GONE);
	        	} else {
	        		mPhotos.setVisibility(View.VISIBLE);
	        	}
	        }
    	}
    }
	
	/* 
     * This is called when we know that we have new data to display.
     * It retrieves the data from the DB and puts it into the UI.
     */
    public void updateUI() {
    	// Run on the UI thread!
    	runOnUiThread(new Runnable() {
			// updateUI is called from the service's timer thread, and views may only be touched on
			// the UI thread.
			public void run() {
				// Refill data
		        fillData();
			}
        });
    }
    
	public void onDownloaded(ImageData data) {
		// Downloads with any other image name are ignored; the new profile image goes to the
		// database without refreshing the UI.
		if (data.getImageName().equals(IMAGE_NAME)) {
			// This is for the profile image
			mDbAdapter.updateProfileImage(data.getRecordId(), data.getImageFile());
		}
	}

	@Override
	public boolean isLoading() {
		// Always false, so the service never lets an early read through for this activity.
		return false;
	}

}

/*
 * Lists calendar events from the local event table and keeps them current through CalendarService,
 * which it starts in onCreate and stops in onDestroy. The service calls updateUI from its timer
 * thread, and updateUI re-runs fillData on the UI thread to re-query and rebind the list. When the
 * table is empty it either shows a no-connection image or leaves loading on. A tapped row opens
 * its link in a browser, or opens ArticleActivity if the row has no link.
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
import com.privibex.vaporroom.app.data.EventDbAdapter;

import java.util.Map;

public class CalendarActivity extends ListActivity implements ServiceUpdateUIListener {
	
	private static final String TAG = "CalendarActivity";
	
	private CompoundDataAdapter mAdapter;
    private EventDbAdapter mDbHelper;
    private ImageView mBackgroundView;
    private ImageView mNoInternetView;
    private LoadingTimer mLoading;
    /**
     * Set on each resume and cleared by the first getDidResume read, so the service's
     * once-a-second check acts on any one resume at most once.
     */
    private boolean resumeFlag = false;
    
    @Override
    public boolean getDidResume(){
    	boolean ret = resumeFlag;
    	resumeFlag = false;
    	
    	return ret;
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	
    	Log.w(TAG, "onResume");
    	
    	resumeFlag = true;
    }
    
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	
    	Log.w(TAG, "onDestroy");
    	
    	// Clearing the static listener stops the service's timer threads from calling back into
    	// this destroyed activity.
    	Intent svc = new Intent(CalendarActivity.this, CalendarService.class);
        stopService(svc);
    	CalendarService.setUpdateListener(null);
    	
    	setListAdapter(null);
    	
    	System.gc();
    }
    
    @Override
    protected void onRestart(){
    	super.onRestart();
    	Log.w(TAG, "onRestart");
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
    	
    	Log.w(TAG, "onStart");
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	
    	Log.w(TAG, "onPause");
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    	
    	Log.w(TAG, "onStop");
    }
    
    private void fixBackground(){
    	mBackgroundView.setImageDrawable(((AppController)getApplicationContext()).getData().getCalendarBackground());
    }
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	AppController app = (AppController)getApplicationContext();
    	
    	mLoading = new LoadingTimer("calendar", app);
    	Log.w(TAG, "onCreate");
    	
        setContentView(R.layout.calendar_list);
        
        mDbHelper = app.getEventDbAdapter();
        
        mBackgroundView = (ImageView)findViewById(R.id.background_calendar);
        mNoInternetView = (ImageView)findViewById(R.id.no_internet_calendar);
        fixBackground();
        
        // The listener is set before the service starts because the service's reads return early
        // while no listener is set.
        try{
        	CalendarService.setUpdateListener(this);
        	
	        Intent i = new Intent(this, CalendarService.class);
	        startService(i);
        }
        catch(Exception e){
        	AppUtils.ShowLongToast(this, "UI error: " + e.toString());
        }
        
        fillData();
    }
    
    private Cursor mCursor = null;
    
    /**
     * Each call starts a load on mLoading. The load is stopped once rows are bound, or once no
     * connection is found. An empty table with a connection leaves loading on until the service's
     * next update.
     */
    private void fillData() {
    	mLoading.startLoading();
    	
    	boolean haveConnection = false;
        // Get all of the events from the database and create the item list
    	if(mCursor != null){
    		setListAdapter(null);
    		stopManagingCursor(mCursor);
    		mCursor.deactivate();
    		mCursor.close();
    	}
    	
    	if(mDbHelper != null){
    		mDbHelper.cleanUpEvents();
    		mCursor = mDbHelper.fetchAllEvents();
    		startManagingCursor(mCursor);
	        
	        // Only mobile and Wi-Fi availability are checked, and either one counts as a
	        // connection.
	        if(mCursor.getCount() == 0){
	        	ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    		
				//mobile
				if (manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null
						&& manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isAvailable())
					haveConnection = true;
				
				//wifi
				if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null
						&& manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isAvailable())
					haveConnection = true;
				
	        	if(haveConnection){
	        		mNoInternetView.setVisibility(View.GONE);
	        		fixBackground();
	        		mLoading.startLoading();
	        	}
	        	else{
	        		mNoInternetView.setVisibility(View.VISIBLE);
	        		mBackgroundView.setImageDrawable(((AppController)getApplicationContext()).getData().getCalendarBackground());
	        		mLoading.stopLoading();
	        	}
	        	
	        	// The empty cursor is closed and dropped, leaving the list without an adapter
	        	// until rows arrive.
	        	setListAdapter(null);
	    		stopManagingCursor(mCursor);
	    		mCursor.deactivate();
	    		mCursor.close();
	    		mCursor = null;
	        }
	        else{
		        // Columns to display in each row
		        String[] from = new String[]{"date", "date", "date", "headline", "text"};
		
		        // and the views to bind those columns to
		        int[] to = new int[]{R.id.event_date, R.id.event_day, R.id.event_time, R.id.event_title, R.id.event_text};
		        
		        // display format for each column
		        int[] types = new int[]{CompoundDataAdapter.TYPE_DATE, CompoundDataAdapter.TYPE_DAY, CompoundDataAdapter.TYPE_TIME, CompoundDataAdapter.TYPE_TEXT, CompoundDataAdapter.TYPE_TEXT};
		        // Create the adapter once, afterwards just swap the cursor
		        if(mAdapter == null)
		        	mAdapter = CompoundDataAdapter.GetAdapter(getApplicationContext(), R.layout.calendar_row, mCursor, from, to, types, "all_day");
		        else
		        	mAdapter.changeCursor(mCursor);
		        
		        setListAdapter(mAdapter);
	        
	        	mLoading.stopLoading();
	        }
    	}
    }
    
	@Override
	public void updateUI() {
		// Called from the service's timer thread; posting keeps cursor and view work on the UI
		// thread.
		runOnUiThread(new Runnable(){

			@Override
			public void run() {
				fillData();
			}
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Cursor event = null;
		try{
			// The list's row id comes straight from the cursor, so it is used directly as the
			// event key.
			event = mDbHelper.fetchEvent(id);
			String url = event.getString(event.getColumnIndexOrThrow("link"));
			event.deactivate();
			event.close();
			
			Map<String,String> params = ((AppController)getApplicationContext()).getData().getDefaultEventData();
			params.put("pageTitle", "Event Details");
			FlurryAgent.onEvent("ShowBrowser", params);
			
			// A null link sends the tap to the in-app article screen, tagged as a calendar item so
			// it reads the event table.
			if (url != null) {
				AppUtils.openBrowser(this, url);
			}
			else{	
				Intent i = new Intent(this, ArticleActivity.class);
				i.putExtra(ArticleActivity.KEY_ID, id);
				i.putExtra(ArticleActivity.KEY_TYPE, ArticleActivity.TYPE_CALENDAR);
				startActivity(i);
			}
		}
		catch(Exception e){
			if(event != null)
				event.close();
			// Any failure, such as a missing row or column, shows a toast with the id instead of
			// crashing the activity.
			AppUtils.ShowLongToast(this, "Missing id: " + id + " - " + e.toString());
		}
	}

	@Override
	public boolean isLoading() {
		// Reports false before onCreate creates the timer. The service uses this value to read
		// again within its update period while a load is pending.
		return mLoading == null ? false : mLoading.isLoading();
	}
}

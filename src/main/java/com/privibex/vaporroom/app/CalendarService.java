package com.privibex.vaporroom.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.privibex.vaporroom.app.data.EventDbAdapter;
import com.privibex.vaporroom.app.handlers.EventHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Started, not bound (onBind gives null). One timer reads the feed once per calendar update
 * period. The other checks every second whether the activity just resumed.
 */
public class CalendarService extends Service {
	private static final String TAG = "CalendarService";

    private Timer timer = new Timer();
    private Timer timer2 = new Timer();
    private EventDbAdapter mDbHelper;
    private Date mLastUpdate = null;
    
    /**
     * Static and volatile, so the timer threads see the activity set or clear it without locking.
     */
    public static volatile ServiceUpdateUIListener UI_UPDATE_LISTENER;
    
    public static void setUpdateListener(ServiceUpdateUIListener l){
    	CalendarService.UI_UPDATE_LISTENER = l;
    }
    
    @Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    
	@Override
	public void onCreate() {
		super.onCreate();
		Log.w(TAG, "onCreate");
		mDbHelper = ((AppController)getApplicationContext()).getEventDbAdapter();
		_startService();
	}
	
	@Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.w(TAG, "onDestroy");
        _shutdownService();
    }
    
    private void _startService(){
        timer.scheduleAtFixedRate(
            new TimerTask()
            {
                public void run() {
                    // this timer runs once a period: its update is never too soon
                    _realReadEvents();
                }
            },
            0, ((AppController)getApplicationContext()).getData().getCalendarUpdatePeriod() * 1000);
        
        // the resume check starts after the timer's first read, so the two don't both read at the start
        timer2.scheduleAtFixedRate(
                new TimerTask()
                {
                    public void run() {
                        _tryReadData();
                    }
                },
                1000, 1000);
        Log.i(TAG, "Timer started!!!"); 
    }
    
    private void _tryReadData(){
    	// read once: the activity may clear the listener meanwhile
    	ServiceUpdateUIListener listener = UI_UPDATE_LISTENER;
    	if (listener == null)
			return;
    	
    	if(listener.getDidResume()){
    		_readEvents();
    	}
    }
    
    /**
     * A resume-triggered read is skipped if the last update is within one period, unless the
     * activity still reports loading.
     */
    private synchronized void _readEvents(){
    	ServiceUpdateUIListener listener = UI_UPDATE_LISTENER;
    	if (listener == null)
			return;
    	
    	Date now = new Date();
    	boolean isEarly = false;
    	// With a 600 s period, an update 200 s ago counts as early and is skipped.
    	if((mLastUpdate != null) && (now.getTime() - mLastUpdate.getTime() < (((AppController)getApplicationContext()).getData().getCalendarUpdatePeriod() * 1000)))
    		isEarly = true;
    	
    	if(!isEarly || listener.isLoading()){
    		_realReadEvents();
    	}
    	else{
    		Log.w(getClass().getName(), "Last update was at: " + mLastUpdate.toString() + " this is too soon to update again.");
    	}
    }
    
    /**
     * Both read paths lock the service, so two feed reads never overlap.
     */
    private synchronized void _realReadEvents(){
    	if (UI_UPDATE_LISTENER == null)
			return;
    	
    	mLastUpdate = new Date();
    	AppController controller = (AppController)getApplicationContext();
		try {
			controller.startLoading();
			URL url = controller.getData().getCalendarURL();
			//open a connection object for the URL
			url.openConnection();
			
			// Get a SAXParser from the SAXParserFactory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			
			// Get the XMLReader from SAXParser
			XMLReader xr = sp.getXMLReader();
			
			// Don't resolve external entities in the remote feed, where the parser allows it
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			
			// Create a new ContentHandler and apply it to the XMLReader
			EventHandler handler = new EventHandler(mDbHelper);
			xr.setContentHandler(handler);
			
			// Parse the xml
			try (InputStream in = url.openStream()) {
				xr.parse(new InputSource(in));
			}
			
			// Set again after success, so the period is counted from the end of the download.
			mLastUpdate = new Date();
		} 
		catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage());
			//Hack to retrigger attempt at grabbing our list next time around...
			mLastUpdate = null;
		}
		
		// Read once more, since the activity may have cleared it during the download. The UI is
		// refreshed after success and after failure.
		ServiceUpdateUIListener listener = UI_UPDATE_LISTENER;
		if(listener != null)
			listener.updateUI();
		
		// Balances startLoading above. Errors in the read are caught, so this line is reached.
		controller.stopLoading();
    }
    
    private void _shutdownService(){
        if (timer != null) timer.cancel();
        if (timer2 != null) timer2.cancel();
        Log.i(getClass().getSimpleName(), "Timer stopped!!!");
    }
}

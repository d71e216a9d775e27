/*
 * Keeps the deal and message tables current from their network XML feeds and tells the registered
 * UI listener to redraw. One timer reads at once and then once per home update period; the other
 * polls each second and reads when the listener reports a resume. mLastUpdate, shared by the
 * synchronized read methods, holds the time of the last successful read. A resume read within the
 * period is skipped unless the listener is still loading. Reads do nothing while no listener is
 * set, and onDestroy cancels both timers.
 */
package com.privibex.vaporroom.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.privibex.vaporroom.app.data.DealDbAdapter;
import com.privibex.vaporroom.app.data.MotdDbAdapter;
import com.privibex.vaporroom.app.handlers.DealHandler;
import com.privibex.vaporroom.app.handlers.MotdHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class HomeService extends Service {
	private Timer timer = new Timer();
	private Timer timer2 = new Timer();
	private DealDbAdapter mDbDeal;
	private MotdDbAdapter mDbMotd;
	private static final String TAG = "HomeService";
	/**
	 * Static so the activity can register before the service starts; volatile because timer
	 * threads read it while the UI thread sets and clears it.
	 */
	public static volatile ServiceUpdateUIListener UI_UPDATE_LISTENER;
	/**
	 * Null means no successful read yet or the last read failed; either lets the next read run.
	 */
	private Date mLastUpdate = null;
    
	public static void setUpdateListener(ServiceUpdateUIListener l) {
		UI_UPDATE_LISTENER = l;
	}

	/**
	 * Started only, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
    @Override
    public void onCreate() {
      super.onCreate();
      Log.w(TAG, "onCreate");
      AppController app = (AppController)getApplicationContext();
      mDbMotd = app.getMotdDbAdapter();
      mDbDeal = app.getDealDbAdapter();
      _startService();
    }
 
    @Override
    public void onDestroy() {
      super.onDestroy();
      Log.w(TAG, "onDestroy");
      _shutdownService();
    }
    
    /**
     * The period setting is in seconds; a period of 300 schedules a read every 300,000 ms.
     */
    private void _startService() {
      // this timer runs once a period: its update is never too soon
      timer.scheduleAtFixedRate(new TimerTask() { public void run() {
        synchronized (HomeService.this) { mLastUpdate = null; _readData(); } }},
        0, ((AppController)getApplicationContext()).getData().getHomeUpdatePeriod() * 1000);
      // the resume check starts after the timer's first read, so the two don't both read at the start
      timer2.scheduleAtFixedRate(new TimerTask() { public void run() {_tryReadData(); }},
              1 * 1000, 1 * 1000);
      Log.i(getClass().getSimpleName(), "Timer started!!!");
    }
    
    /**
     * Runs each second on the second timer; a resume makes the next poll read, subject to the
     * too-soon check in _readData.
     */
    private void _tryReadData()
    {
    	// read once: the activity may clear the listener meanwhile
    	ServiceUpdateUIListener listener = UI_UPDATE_LISTENER;
    	if (listener == null)
    		return;
    	if (listener.getDidResume())
    	{
    		_readData();
    	}
    }
    
    /**
     * Skips a read that comes too soon. With a period of 60 and a last update 20 s ago, 20,000 <
     * 60,000, so the read is early and skipped, unless the listener is still loading, in which
     * case it reads anyway.
     */
    private synchronized void _readData() {
    	ServiceUpdateUIListener listener = UI_UPDATE_LISTENER;
    	if (listener == null)
    		return;
    	Date now = new Date();
    	boolean isEarly = false;
    	if (mLastUpdate != null)
    	{
    		if ((now.getTime() - mLastUpdate.getTime()) < (((AppController)getApplicationContext()).getData().getHomeUpdatePeriod() * 1000))
    		{
    			isEarly = true;
    		}
    	}
    	if (isEarly && !listener.isLoading())
    	{
    		Log.w(this.getClass().getName(), "Last update was at: " + mLastUpdate.toString() + " this is too soon to update again.");
    	}
    	else
    	{
	    	_readDealData();
	    	_readMotdData();
	    	// Read again because the activity may have cleared the listener during the network
	    	// reads.
	    	listener = UI_UPDATE_LISTENER;
	    	if (listener != null)
	    		listener.updateUI();
    	}
    }
    
    /**
     * Stamps the time before reading and again on success, and clears it on any failure, so the
     * next resume poll retries.
     */
    private synchronized void _readDealData()
    {
    	if (UI_UPDATE_LISTENER == null)
    		return;
    	mLastUpdate = new Date();
		AppController controller = (AppController)getApplicationContext();
    	try
        {
			// startLoading and stopLoading always pair, since every exception is caught before the
			// stop.
			controller.startLoading();
	        URL url = controller.getData().getDealURL();
			url.openConnection();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// The handler writes the parsed deals into the deal table.
			DealHandler handler = new DealHandler(this.mDbDeal);
			xr.setContentHandler(handler);
			try (InputStream in = url.openStream()) {
				xr.parse(new InputSource(in));
			}
			mLastUpdate = new Date();
        }
        catch (Exception e) {
        	Log.e(TAG, "Error: " + e.getMessage());
        	mLastUpdate = null;
        }
        controller.stopLoading();
    }
    
    private synchronized void _readMotdData()
    {
    	if (UI_UPDATE_LISTENER == null)
    		return;
    	// a failed deal read (null) stays marked, to be retried
    	if (mLastUpdate != null)
    		mLastUpdate = new Date();
		AppController controller = (AppController)getApplicationContext();
    	try
        {
			controller.startLoading();
	        URL url = controller.getData().getMotdURL();
			url.openConnection();
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			MotdHandler handler = new MotdHandler(this.mDbMotd);
			xr.setContentHandler(handler);
			try (InputStream in = url.openStream()) {
				xr.parse(new InputSource(in));
			}
			// Restamps only when the deal read succeeded; a message failure clears the time just
			// as a deal failure does.
			if (mLastUpdate != null)
				mLastUpdate = new Date();
        }
        catch (Exception e) {
        	Log.e(TAG, "Error: " + e.getMessage());
        	mLastUpdate = null;
        }
        controller.stopLoading();
    }
    
    /**
     * Cancelling ends both timers; a task already running finishes first.
     */
    private void _shutdownService() {
      if (timer != null) timer.cancel();
      if (timer2 != null) timer2.cancel();
      Log.i(getClass().getSimpleName(), "Timer stopped!!!");
    }
}

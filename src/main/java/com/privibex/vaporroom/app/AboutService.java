package com.privibex.vaporroom.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.privibex.vaporroom.app.data.DispensaryDbAdapter;
import com.privibex.vaporroom.app.handlers.DispensaryHandler;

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
 * Started, not bound; downloads the about XML into the database on a timer and tells the current
 * listener to refresh.
 */
public class AboutService extends Service {
	private DispensaryDbAdapter mDbAdapter;

	private Timer timer = new Timer();
	private Timer timer2 = new Timer();
	private Date mLastUpdate = null;
	/**
	 * Written from the UI thread and read from both timer threads, hence volatile.
	 */
	public static volatile ServiceUpdateUIListener UI_UPDATE_LISTENER;
	private static final String TAG = "AboutService";

	/**
	 * Sets the update listener interface.
	 * @param l
	 */
	public static void setUpdateListener(ServiceUpdateUIListener l) {
		// Passing null stops all reads, since both read paths check the listener first.
		UI_UPDATE_LISTENER = l;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.w(TAG, "onCreate");
		
		// Go get the DB helper
		AppController app = (AppController)getApplicationContext();
		mDbAdapter = app.getDispensaryDbAdapter();
		
		_startService();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");
		mLastUpdate = null;
		_shutdownService();
	}

	/**
	 * This method starts the service and the timers
	 */
	private void _startService() {
		// this timer runs once a period: its update is never too soon
		timer.scheduleAtFixedRate(new TimerTask() { public void run() {
			// First run starts immediately, then repeats once per update period; a period of 300
			// gives 300,000 ms.
			_realReadDispensaryData();
		}}, 0, ((AppController)getApplicationContext()).getData().getAboutUpdatePeriod() * 1000);

		// the resume check starts after the timer's first read, so the two don't both read at the start
		timer2.scheduleAtFixedRate(new TimerTask() { public void run() {
			// Two Timers run two threads; the synchronized read methods keep them from parsing
			// into the database at the same time.
			_tryReadData();
		}}, 1000, 1000);
		Log.i(getClass().getSimpleName(), "Timer started!!!");
	}
	

	/**
	 * Reads the data if the listener exists and has just resumed
	 */
	private void _tryReadData(){
		// read once: the activity may clear the listener meanwhile
		ServiceUpdateUIListener listener = UI_UPDATE_LISTENER;
		// getDidResume clears the flag, so each resume causes at most one read attempt.
		if (listener != null && listener.getDidResume()){
			_readDispensaryData();
		}
	}
	
	/**
	 * This method downloads the dispensary xml and pushes the data
	 * into the Sqlite database.  This is only executed when we are
	 * ready to update the dispensary information.
	 */
	private synchronized void _readDispensaryData() {
		ServiceUpdateUIListener listener = UI_UPDATE_LISTENER;
		if (listener != null) {
			Date now = new Date();
			boolean isEarly = false;
			if (mLastUpdate != null) {
				// For example, with a period of 300, a read is skipped if the last one finished
				// less than 300,000 ms ago.
				if ((now.getTime() - mLastUpdate.getTime()) < (((AppController)getApplicationContext()).getData().getAboutUpdatePeriod() * 1000)) {
					isEarly = true;
				}
			}
			// An early read only proceeds when the listener reports it is loading.
			if (isEarly && !listener.isLoading()) {
				Log.w(getClass().getName(), "Last update was at: " + mLastUpdate.toString() + " this is too soon to update again.");
			} else {
				_realReadDispensaryData();
			}
		}
	}

	private synchronized void _realReadDispensaryData(){
		// if the UI listener is null then we are not in the foreground.
		if (UI_UPDATE_LISTENER != null) {
			// Set the last updated time
			mLastUpdate = new Date();

			AppController controller = (AppController)getApplicationContext();

			try {
				controller.startLoading();

				// Load the XML from the configured about URL
				URL url = controller.getData().getAboutURL();
				url.openConnection();

				// Parse that sucker!
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				try {
					// If the parser rejects either feature, parsing continues with its default
					// settings.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					// Parser does not support turning these off
				}
				DispensaryHandler handler = new DispensaryHandler(mDbAdapter);
				xr.setContentHandler(handler);
				try (InputStream in = url.openStream()) {
					xr.parse(new InputSource(in));
				}

				mLastUpdate = new Date();
			} catch (Exception e) {
				mLastUpdate = null;
				Log.e(TAG, "Error: " + e.getMessage());
			} 

			// Display the new data in the interface elements
			ServiceUpdateUIListener listener = UI_UPDATE_LISTENER;
			if (listener != null) {
				// Runs after failures too, so the UI shows whatever the database holds.
				listener.updateUI();	
			}
			controller.stopLoading();
		}
	}
	
	private void _shutdownService() {
		// Cancel stops future runs; a run already in progress still finishes.
		if (timer != null) timer.cancel();
		if (timer2 != null) timer2.cancel();
		Log.i(getClass().getSimpleName(), "Timer stopped!!!");
	}
}

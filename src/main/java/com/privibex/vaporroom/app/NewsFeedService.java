/*
 * Keeps the news articles in the local database refreshed from an RSS feed, but only while a UI
 * listener is registered. onCreate takes the article adapter from the application and starts two
 * timers: one reads at once and then every RSS update period, the other polls each second and
 * reads early when the listener reports a resume, unless the last update is too recent. Both paths
 * end in one synchronized download that parses the feed into the database through RssHandler, then
 * notifies the listener. The static listener is set through setUpdateListener, and onDestroy
 * cancels both timers.
 */
package com.privibex.vaporroom.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.privibex.vaporroom.app.data.ArticleDbAdapter;
import com.privibex.vaporroom.app.handlers.RssHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class NewsFeedService extends Service {
	private static final String TAG = "NewsFeedService";
	private Timer timer = new Timer();
	private Timer timer2 = new Timer();
	private ArticleDbAdapter mDbHelper;
	private Date mLastUpdate = null;
	/**
	 * Volatile so the timer threads see the value set from the UI thread; while it is null both
	 * read paths return without doing any work.
	 */
	public static volatile ServiceUpdateUIListener UI_UPDATE_LISTENER = null;
	
	public static void setUpdateListener(ServiceUpdateUIListener listener) {
		UI_UPDATE_LISTENER = listener;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.w(TAG, "onCreate");
		mDbHelper = ((AppController) this.getApplicationContext()).getArticleDbAdapter();
		_startService();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");
		_shutdownService();
	}
	
	private void _startService() {
		// The RSS period setting is in seconds and is multiplied by 1000 to get the timer's
		// milliseconds.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// this timer runs once a period: its update is never too soon
				_realReadRssFeed();
			}
		}, 0, ((AppController) this.getApplicationContext()).getData().getRssUpdatePeriod() * 1000);
		// the resume check starts after the timer's first read, so the two don't both read at the start
		timer2.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				_tryReadData();
			}
		}, 1000, 1000);
		Log.i(getClass().getSimpleName(), "Timer started!!!");
	}
	
	private void _tryReadData() {
		// read once: the activity may clear the listener meanwhile
		ServiceUpdateUIListener listener = UI_UPDATE_LISTENER;
		if (listener != null) {
			if (listener.getDidResume()) {
				_readRssFeed();
			}
		}
	}
	
	/**
	 * Synchronized on the service, like the real read, so a resume read and a periodic read never
	 * parse the feed at the same time.
	 */
	private synchronized void _readRssFeed() {
		ServiceUpdateUIListener listener = UI_UPDATE_LISTENER;
		if (listener != null) {
			Date now = new Date();
			boolean okayToUpdate = true;
			if (mLastUpdate != null) {
				long diff = now.getTime() - mLastUpdate.getTime();
				// Example: with a 600 s period and a last update 60 s ago, 60000 < 600000, so the
				// read is skipped; a null stamp always allows a read.
				if (diff < ((AppController) this.getApplicationContext()).getData().getRssUpdatePeriod() * 1000) {
					okayToUpdate = false;
				}
			}
			// A listener that still reports loading forces the read even when it is too soon.
			if ((!okayToUpdate) && (!listener.isLoading())) {
				Log.w(this.getClass().getName(), "Last update was at: " + mLastUpdate.toString() + " this is too soon to update again." );
			} else {
				_realReadRssFeed();
			}
		}
	}
	
	private synchronized void _realReadRssFeed() {
		if (UI_UPDATE_LISTENER != null) {
			// Stamped before the download so the too-soon check holds during the read; it is
			// stamped again when the read succeeds.
			mLastUpdate = new Date();
			AppController controller = ((AppController) this.getApplicationContext());
			try {
				controller.startLoading();
				URL url = controller.getData().getRssFeedURL();
				url.openConnection();

				/* Get a SAXParser from the SAXParserFactory. */
				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setNamespaceAware(true);
				SAXParser sp = spf.newSAXParser();

				/* Get the XMLReader of the SAXParser we created. */
				XMLReader xr = sp.getXMLReader();
				// Do not resolve external entities from the downloaded feed
				try {
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (SAXException ignored) {
					// the parser does not support these features
				}
				RssHandler rssHandler = new RssHandler(mDbHelper);
				xr.setContentHandler(rssHandler);

				try (InputStream in = url.openStream()) {
					xr.parse(new InputSource(in));
				}
				// On success the next period counts from the end of the parse.
				mLastUpdate = new Date();
			} catch (Exception e) {
				Log.e(TAG, "Error: " + e.getMessage());
				// Clearing the stamp lets the next resume poll retry at once.
				mLastUpdate = null;
			}
			// The listener is read again because the activity may have unregistered during the
			// download; it is notified after both success and failure.
			ServiceUpdateUIListener listener = UI_UPDATE_LISTENER;
			if (listener != null) {
				listener.updateUI();
			}
			controller.stopLoading();
		}
	}
	
	private void _shutdownService() {
		if (timer != null) {
			timer.cancel();
		}
		if (timer2 != null) {
			timer2.cancel();
		}
		Log.i(getClass().getSimpleName(), "Timer stopped!!!");
	}

}

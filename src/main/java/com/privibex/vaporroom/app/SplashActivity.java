/*
 * Shows a loading splash screen and ties it to analytics and orientation callbacks. On create it
 * turns off location reporting, registers with the AppController, applies the theme and sets the
 * loading layout; on destroy it unregisters again. Flurry sessions are opened in onStart and
 * closed in onStop.
 */
package com.privibex.vaporroom.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

public class SplashActivity extends Activity implements OnOrientationChangeListener {

	// Constants
	private static final String TAG = "SplashActivity";

	/**
	 * Show loading splash screen
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.w(TAG, "onCreate");
		// Set before onStart opens the first session.
		FlurryAgent.setReportLocation(false);

		// Register for orientation updates
		AppController app = (AppController) getApplicationContext();
		// Paired with the unRegisterListener call in onDestroy.
		app.registerListener(this);

		// Set theme/style
		setTheme(R.style.MyTheme);

		// Set content
		setContentView(R.layout.loading);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");

		// Unregister orientation updates
		AppController app = (AppController) getApplicationContext();
		app.unRegisterListener(this);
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
	protected void onResume() {
		super.onResume();
		Log.w(TAG, "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.w(TAG, "onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the session opened in onStart.
		FlurryAgent.onEndSession(this);
		Log.w(TAG, "onStop");
	}

	/**
	 * Set splash page
	 */
	@Override
	public void orientationChanged() {
		// Re-inflates the loading layout whenever the controller reports an orientation change.
		setContentView(R.layout.loading);
	}
}

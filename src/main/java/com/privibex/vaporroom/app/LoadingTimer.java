/*
 * Tracks one named loading state and reports each start and stop to the AppController. It treats
 * loading as visible only once it has lasted over three seconds.
 */
package com.privibex.vaporroom.app;

import java.util.Date;

public class LoadingTimer {
	private boolean mIsLoading = false;
	private Date mStartedLoading = null;
	private String mName;
	private AppController mApp;

	public LoadingTimer(final String name, AppController app) {
		mName = name;
		mApp = app;
	}
	
	public boolean isLoading() {
		Date now = new Date();
		// For example, after starting at 0 ms this returns false at 2000 ms and true at 3500 ms.
		return mIsLoading && ((mStartedLoading == null) || (now.getTime() - mStartedLoading.getTime() > 3000));
	}
	
	public void startLoading() {
		// Repeated starts keep the first start time, so the three-second delay is not reset.
		if (!mIsLoading)
			mStartedLoading = new Date();
		mIsLoading = true;
		mApp.changeLoadingState(mName, true);
	}

	public void stopLoading() {
		mStartedLoading = null;
		mIsLoading = false;
		mApp.changeLoadingState(mName, false);
	}
}

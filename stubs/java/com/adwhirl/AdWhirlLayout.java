/*
 * Stand-in for the AdWhirl SDK, which no registry serves: a layout that shows no
 * network ad. ViewAdRunnable puts the view it is given into the layout.
 */
package com.adwhirl;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdWhirlLayout extends FrameLayout {
	private static final String TAG = "AdWhirlLayout";

	public final Handler handler = new Handler();
	public AdWhirlManager adWhirlManager = new AdWhirlManager();

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public static class ViewAdRunnable implements Runnable {
		private AdWhirlLayout mLayout;
		private ViewGroup mNextView;

		public ViewAdRunnable(AdWhirlLayout layout, ViewGroup nextView) {
			mLayout = layout;
			mNextView = nextView;
		}

		public void run() {
			mLayout.removeAllViews();
			mLayout.addView(mNextView);
		}
	}

	public AdWhirlLayout(Activity context, String keyAdWhirl) {
		super(context);
		Log.i(TAG, "AdWhirl layout for key " + keyAdWhirl + ": no network ads in this build");
	}

	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
	}

	public void setMaxWidth(int width) {
	}

	public void setMaxHeight(int height) {
	}

	public void rotateThreadedDelayed() {
	}

	public void rotateThreadedNow() {
	}
}

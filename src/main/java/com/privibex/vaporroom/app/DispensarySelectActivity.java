/*
 * Shows one logo button per stored profile, with the profile's name centred over it, plus a
 * default checkbox. A click reads the button's tag as the profile's dispensary id and passes it
 * and the checkbox state to the controller's selectProfile, then asks the controller to load the
 * main app. The activity registers with the controller for orientation changes, rebuilds its views
 * on each change, and unregisters in onDestroy.
 */
package com.privibex.vaporroom.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class DispensarySelectActivity extends Activity
	implements View.OnClickListener, OnOrientationChangeListener {

	private static final String TAG = "DispensarySelectActivity";

    private ArrayList<Profile> profiles;
	private ArrayList<ImageButton> mButtons;
	private LinearLayout mDispensaryList;
	private CheckBox mDefaultCheck;
	@Override
	public void orientationChanged()
	{
		// setupViews calls setContentView again, so the old buttons are released first.
		destroyViews();
		setupViews();
	}
	/**
	 * Requires setupViews to have run, because mButtons and mDispensaryList are used without null
	 * checks.
	 */
	private void destroyViews() {
		for(ImageButton b : mButtons) {
			b.setOnClickListener(null);
		}
		mButtons = null;
		mDispensaryList.removeAllViews();
		mDispensaryList = null;
		mDefaultCheck = null;
	}
	private void setupViews() {
        setContentView(R.layout.dispensary_select);

		mDispensaryList = (LinearLayout) findViewById(R.id.dispensary_list);
		mDefaultCheck = (CheckBox) findViewById(R.id.default_checkbox);

		mButtons = new ArrayList<ImageButton>();

		for(int i = 0; i < profiles.size(); i++) {
			Profile profile = profiles.get(i);
			FrameLayout padView = new FrameLayout(this);
			// A weight of 1.0 on every row makes the rows share the list's spare space evenly.
			padView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
			mDispensaryList.addView(padView);

			float scale = getResources().getDisplayMetrics().density;

			// 44dp button height, converted to pixels
			float height = 44 * scale;
			ImageButton button = new ImageButton(this);
			// At density 2.0 the 44dp height gives an 88-pixel button.
			button.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int)height, Gravity.CENTER));
			button.setImageDrawable(((AppController) getApplicationContext()).getData().getLogoButton(profile));
			button.setScaleType(ImageView.ScaleType.CENTER_CROP);
			button.setPadding(0, 0, 0, 0);
			button.setOnClickListener(this);
			// onClick casts this tag to Long, so the boxed dispensary id must be a Long.
			button.setTag(profile.getDispensaryId());
			mButtons.add(button);
			padView.addView(button);

			// the dispensary's name on its logo
			TextView name = new TextView(this);
			name.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			name.setText(profile.getName());
			padView.addView(name);

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(TAG, "onCreate");
		AppController app = (AppController) getApplicationContext();
		app.registerListener(this);

        // Read once; every rebuild after an orientation change reuses the same list.
        profiles = app.getData().getProfiles();
		setupViews();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.w(TAG, "onDestroy");
		AppController app = (AppController) getApplicationContext();
		app.unRegisterListener(this);
		destroyViews();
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
		FlurryAgent.onEvent("ShowDispensarySelect", ((AppController) getApplicationContext()).getData().getDefaultEventData());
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
		FlurryAgent.onEndSession(this);
		Log.w(TAG, "onStop");
	}

	@Override
	public void onClick(View view) {
		// The checkbox is read at click time, so its state when the button is pressed decides
		// whether the choice becomes the default.
		boolean isDefault = mDefaultCheck.isChecked();

		Long profileId = (Long)view.getTag();
		AppController app = (AppController) getApplicationContext();
		app.selectProfile(profileId, isDefault);
		app.LoadMainApp();
	}
}

/*
 * Stand-in for the Jumptap SDK, which no registry serves: a view that shows no ad.
 */
package com.jumptap.adtag;

import android.content.Context;
import android.view.View;

import com.jumptap.adtag.utils.JtException;

public class JtAdView extends View {
	public JtAdView(Context context, JtAdWidgetSettings settings) throws JtException {
		super(context);
	}

	/**
	 * Drops the listener, so no callback ever fires, unlike the SDK's view.
	 */
	public void setAdViewListener(JtAdViewListener listener) {
	}

	public void refreshAd() {
	}
}

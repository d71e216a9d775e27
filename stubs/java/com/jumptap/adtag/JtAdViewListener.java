/*
 * Stand-in for the Jumptap SDK, which no registry serves: the listener its views call.
 */
package com.jumptap.adtag;

public interface JtAdViewListener {
	void onNoAdFound(JtAdView adView, int errorCode);

	void onNewAd(JtAdView adView, int adIndex, String adId);

	void onInterstitialDismissed(JtAdView adView, int adIndex);

	void onFocusChange(JtAdView adView, int adIndex, boolean adFocused);

	void onAdError(JtAdView adView, int adIndex, int errorCode);
}

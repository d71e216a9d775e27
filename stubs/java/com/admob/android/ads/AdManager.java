/*
 * Stand-in for the AdMob SDK, which no registry serves: it shows no ads.
 */
package com.admob.android.ads;

public final class AdManager {
	public static void setTestDevices(String[] devices) {
	}
}

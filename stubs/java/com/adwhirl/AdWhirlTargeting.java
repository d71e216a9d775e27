/*
 * Stand-in for the AdWhirl SDK, which no registry serves: it targets nothing.
 */
package com.adwhirl;

public class AdWhirlTargeting {
	public static void setTestMode(boolean testMode) {
	}
}

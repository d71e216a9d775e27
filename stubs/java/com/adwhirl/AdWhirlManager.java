/*
 * Stand-in for the AdWhirl SDK, which no registry serves: it fetches no ad configuration.
 */
package com.adwhirl;

public class AdWhirlManager {
	public static void setConfigExpireTimeout(long timeout) {
	}

	public void resetRollover() {
	}
}

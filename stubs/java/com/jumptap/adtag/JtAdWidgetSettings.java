/*
 * Stand-in for the Jumptap SDK, which no registry serves: settings that nothing reads.
 */
package com.jumptap.adtag;

public class JtAdWidgetSettings {
	public void setPublisherId(String publisherId) {
	}

	public void setSpotId(String spotId) {
	}

	public void setSiteId(String siteId) {
	}

	public void setRefreshPeriod(int seconds) {
	}

	public void setApplicationVersion(String version) {
	}

	public void setApplicationId(String applicationId) {
	}

	public void setBackgroundColor(int color) {
	}
}

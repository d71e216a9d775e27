/*
 * Groups one profile's settings as plain fields with a getter and setter each: an id, a prefix and
 * name, an ad switch and key, a set of URLs, and flags for watermarks and prefix assets. The
 * setters store values as given with no checks, so any value a caller passes, including null, is
 * returned by the matching getter.
 */
package com.privibex.vaporroom.app;

import java.net.URL;

public class Profile {
	/**
	 * Defaults to 0 until setDispensaryId is called, since the constructor sets nothing.
	 */
	private long mDispensaryId;
	private String mPrefix;
	private String mName;
	/**
	 * False and null by default, so a profile that was never configured has ads off and no key.
	 */
	private boolean mUseAdWhirl = false;
	private String mAdWhirlKey = null;
	/**
	 * Each URL stays null until its setter runs; callers reading one must handle null for any
	 * address the profile does not supply.
	 */
	private URL mCustomAdURL = null;
	private URL mRssFeedURL = null;
	private URL mMenuURL = null;
	private URL mCalendarURL = null;
	private URL mAboutURL = null;
	private URL mDealURL = null;
	private URL mMotdURL = null;
	private URL mLoginURL = null;
	private URL mRegisterURL = null;
	/**
	 * These flags and the nine below take Java's default of false, so every watermark and prefix
	 * option is off unless set.
	 */
	private boolean mWatermarkHome;
	private boolean mWatermarkNews;
	private boolean mWatermarkCal;
	private boolean mWatermarkAbout;
	private boolean mWatermarkMenu;
	private boolean mWatermarkArticle;
	private boolean mPrefixBackground;
	private boolean mPrefixBackColor;
	private boolean mPrefixLogo;
	private boolean mPrefixMissing;

	/**
	 * Leaves every field at its declared or default value; values come only from the setters
	 * afterward.
	 */
	public Profile() {

	}

	public long getDispensaryId() {
		return mDispensaryId;
	}

	public void setDispensaryId(long value) {
		mDispensaryId = value;
	}

	public String getPrefix() {
		return mPrefix;
	}

	/**
	 * Stored without trimming or validation; an empty or null prefix is kept as is.
	 */
	public void setPrefix(String value) {
		mPrefix = value;
	}

	public String getName() {
		return mName;
	}

	public void setName(String value) {
		mName = value;
	}

	public boolean getUseAdWhirl() {
		return mUseAdWhirl;
	}

	public void setUseAdWhirl(boolean value) {
		mUseAdWhirl = value;
	}

	public String getAdWhirlApiKey() {
		return mAdWhirlKey;
	}

	public void setAdWhirlApiKey(String value) {
		mAdWhirlKey = value;
	}

	public URL getCustomAdURL() {
		return mCustomAdURL;
	}

	/**
	 * Replaces the previous URL outright; passing null clears it.
	 */
	public void setCustomAdURL(URL value) {
		mCustomAdURL = value;
	}

	public URL getRssFeedURL() {
		return mRssFeedURL;
	}

	public void setRssFeedURL(URL value) {
		mRssFeedURL = value;
	}

	public URL getMenuURL() {
		return mMenuURL;
	}

	public void setMenuURL(URL value) {
		mMenuURL = value;
	}

	public URL getCalendarURL() {
		return mCalendarURL;
	}

	public void setCalendarURL(URL value) {
		mCalendarURL = value;
	}

	public URL getAboutURL() {
		return mAboutURL;
	}

	public void setAboutURL(URL value) {
		mAboutURL = value;
	}

	public URL getDealURL() {
		return mDealURL;
	}

	public void setDealURL(URL value) {
		mDealURL = value;
	}

	public URL getMotdURL() {
		return mMotdURL;
	}

	public void setMotdURL(URL value) {
		mMotdURL = value;
	}

	public URL getLoginURL() {
		return mLoginURL;
	}

	public void setLoginURL(URL value) {
		mLoginURL = value;
	}

	public URL getRegisterURL() {
		return mRegisterURL;
	}

	public void setRegisterURL(URL value) {
		mRegisterURL = value;
	}

	public boolean getWatermarkHome() {
		return mWatermarkHome;
	}

	public void setWatermarkHome(boolean value) {
		mWatermarkHome = value;
	}

	public boolean getWatermarkNews() {
		return mWatermarkNews;
	}

	public void setWatermarkNews(boolean value) {
		mWatermarkNews = value;
	}

	public boolean getWatermarkCal() {
		return mWatermarkCal;
	}

	public void setWatermarkCal(boolean value) {
		mWatermarkCal = value;
	}

	public boolean getWatermarkAbout() {
		return mWatermarkAbout;
	}

	public void setWatermarkAbout(boolean value) {
		mWatermarkAbout = value;
	}

	public boolean getWatermarkMenu() {
		return mWatermarkMenu;
	}

	public void setWatermarkMenu(boolean value) {
		mWatermarkMenu = value;
	}

	public boolean getWatermarkArticle() {
		return mWatermarkArticle;
	}

	public void setWatermarkArticle(boolean value) {
		mWatermarkArticle = value;
	}

	public boolean getPrefixBackground() {
		return mPrefixBackground;
	}

	public void setPrefixBackground(boolean value) {
		mPrefixBackground = value;
	}

	public boolean getPrefixBackColor() {
		return mPrefixBackColor;
	}

	public void setPrefixBackColor(boolean value) {
		mPrefixBackColor = value;
	}

	public boolean getPrefixLogo() {
		return mPrefixLogo;
	}

	public void setPrefixLogo(boolean value) {
		mPrefixLogo = value;
	}

	public boolean getPrefixMissing() {
		return mPrefixMissing;
	}

	/**
	 * Independent of the other prefix flags; nothing here keeps them consistent with one another.
	 */
	public void setPrefixMissing(boolean value) {
		mPrefixMissing = value;
	}

}

/*
 * Parses a settings XML document through SAX callbacks into a list of Profile objects, plus update
 * periods and item limits, and then serves drawables, resource names, URLs and numbers for one
 * selected profile. During parsing, startDocument resets state, startElement clears the text
 * buffer and opens a new profile, characters appends text, and endElement stores that text into
 * the open profile or into a field of this object. After parsing, nearly every accessor calls
 * assertProfileSelected. That call picks the only profile, or the one whose id matches the saved
 * default in SharedPreferences. If it cannot pick one, it stops five background services and the
 * accessor returns a fallback value. Periods and item limits live on this object rather than on a
 * profile, so the last value in the document applies to every profile.
 */
package com.privibex.vaporroom.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Because this object is itself a SAX handler, it can be handed straight to a parser, and
 * afterwards the same instance answers configuration queries from the state the parse left behind.
 */
public class AppConfig extends DefaultHandler {

	/**
	 * Tag names compared with localName in endElement; the root tag is matched but does nothing,
	 * and profile opens and closes a Profile.
	 */
	private static final String ROOT_ELEMENT = "settings";
	private static final String PROFILE_ELEMENT = "profile";
	private static final String DISPENSARY_ID_ELEMENT = "dispensary_id";
	private static final String PREFIX_ELEMENT = "prefix";
	
	/**
	 * Text-valued tags: names, keys and URLs go onto the open profile, while the period and
	 * max-items tags are written to fields of this object.
	 */
	private static final String NAME_ELEMENT = "name";
	private static final String AD_WHIRL_ELEMENT = "adwhirl_api_key";
	private static final String CUSTOM_AD_ELEMENT = "custom_ad_url";
	private static final String RSS_FEED_ELEMENT = "rss_feed_url";
	private static final String MENU_LIST_ELEMENT = "menu_list_url";
	private static final String CALENDAR_ELEMENT = "calendar_url";
	private static final String ABOUT_ELEMENT = "about_url";
	private static final String DEAL_ELEMENT = "deal_url";
	private static final String MOTD_ELEMENT = "motd_url";
	private static final String LOGIN_ELEMENT = "login_url";
	private static final String REGISTER_ELEMENT = "register_url";
	private static final String ADS_UPDATE_ELEMENT= "ads_update_period";
	private static final String RSS_UPDATE_ELEMENT = "rss_update_period";
	private static final String RSS_MAX_ITEMS_ELEMENT = "rss_max_items";
	private static final String MENU_UPDATE_ELEMENT = "menu_update_period";
	private static final String CALENDAR_UPDATE_ELEMENT = "calendar_update_period";
	private static final String CALENDAR_MAX_ITEMS_ELEMENT = "calendar_max_items";
	private static final String ABOUT_UPDATE_ELEMENT = "about_update_period";
	private static final String HOME_UPDATE_ELEMENT = "home_update_period"; 
	
	/**
	 * Flag tags: the presence of the element alone sets the matching profile flag to true, and its
	 * text is never read.
	 */
	private static final String WATERMARK_HOME = "watermark_home";
	private static final String WATERMARK_NEWS = "watermark_news";
	private static final String WATERMARK_CAL = "watermark_cal";
	private static final String WATERMARK_ABOUT = "watermark_about";
	private static final String WATERMARK_MENU = "watermark_menu";
	private static final String WATERMARK_ARTICLE = "watermark_article";
	private static final String PREFIX_BACKGROUND = "prefix_background";
	private static final String PREFIX_BACK_COLOR = "prefix_back_color";
	private static final String PREFIX_LOGO = "prefix_logo";
	private static final String PREFIX_MISSING = "prefix_missing";

	/**
	 * Preferences file holding the keys default_preference and default_profile, both read and
	 * written below.
	 */
	private static final String PREFS_NAME = "DispensaryAppPrefs";
	
	private Context mContext;
	/**
	 * Profile being filled while the parser is inside a profile element; it is set to null again
	 * when that element closes.
	 */
	private Profile mCurrentProfile = null;
	/**
	 * Profile every accessor reads; startDocument clears it, and assertProfileSelected fills it
	 * lazily.
	 */
	private Profile mSelectedProfile = null;
	/**
	 * Null until a document starts, which hasOneProfile and selectProfile() read as nothing
	 * parsed; afterwards profiles are kept in document order.
	 */
	private ArrayList<Profile> mProfiles = null;
	/**
	 * Text collected since the last start tag; characters can be called several times for one text
	 * node, so pieces are appended.
	 */
	private String mBuffer = null;
	/**
	 * These periods and limits are shared by all profiles and stay 0 until their element is
	 * parsed.
	 */
	private int mAdsUpdatePeriod;
	private int mRssUpdatePeriod;
	private int mRssMaxItems;
	private int mMenuUpdatePeriod;
	private int mCalendarUpdatePeriod;
	private int mCalendarMaxItems;
	private int mAboutUpdatePeriod;
	private int mHomeUpdatePeriod;
	/**
	 * URL returned by the URL accessors when no profile can be selected; if construction throws,
	 * it stays null.
	 */
	private URL mEmptyURL;
	
	public AppConfig(Context c) {
		mContext = c;
		try {
			mEmptyURL = new URL("http://dashboard.appconfig.example/blank.xml");
		} catch (MalformedURLException e) {
		}
	}
	
	public boolean hasSelectedProfile() {
		return mSelectedProfile != null;
	}

	/**
	 * Builds a "package:type/entry" name for Resources.getIdentifier with null type and package;
	 * with prefix abc this gives "com.privibex.vaporroom.app:drawable/abc_background", and with no
	 * selectable profile it gives the unprefixed name.
	 */
	public String backgroundResource() {	
		if(!assertProfileSelected())
			return "com.privibex.vaporroom.app:drawable/background";
		return "com.privibex.vaporroom.app:drawable/" + mSelectedProfile.getPrefix() + "_background";
	}
	public String backColorResource() {
		if(!assertProfileSelected())
			return "com.privibex.vaporroom.app:drawable/back_color";
		return "com.privibex.vaporroom.app:drawable/" + mSelectedProfile.getPrefix() + "_back_color";
	}
	/**
	 * Takes the profile as an argument instead of using the selected one, so a logo name can be
	 * built for any profile in the list; a null profile gives the unprefixed logo name.
	 */
	public String logoResource(Profile profile) {
		if(profile == null)
			return "com.privibex.vaporroom.app:drawable/logo";
		return "com.privibex.vaporroom.app:drawable/" + profile.getPrefix() + "_logo";
	}

	/**
	 * A null profile falls back to the plain logo name, not to a clicked variant.
	 */
	public String logoClickedResource(Profile profile) {
		if(profile == null)
			return "com.privibex.vaporroom.app:drawable/logo";
		return "com.privibex.vaporroom.app:drawable/" + profile.getPrefix() + "_logo_clicked";
	}

	public String missingResource() {
		if(!assertProfileSelected())
			return "com.privibex.vaporroom.app:drawable/missing";
		return "com.privibex.vaporroom.app:drawable/" + mSelectedProfile.getPrefix() + "_missing";
	}

	public String missing_tResource() {
		if(!assertProfileSelected())
			return "com.privibex.vaporroom.app:drawable/missing_t";
		return "com.privibex.vaporroom.app:drawable/" + mSelectedProfile.getPrefix() + "_missing_t";
	}
	
	/**
	 * The name is resolved only when the profile's prefix_background flag is set; getIdentifier
	 * returns 0 when no resource has that name, so the prefixed drawable must ship with the app.
	 */
	public int getBackground() {
		if(!assertProfileSelected())
			return R.drawable.background;
		if (mSelectedProfile.getPrefixBackground()) {
			return mContext.getResources().getIdentifier(backgroundResource(), null, null);
		}
		return R.drawable.background;
	}
	
	/**
	 * Same choice as getBackground, driven by the prefix_back_color flag.
	 */
	public int getBackColor() {
		if(!assertProfileSelected())
			return R.drawable.back_color;
		if (mSelectedProfile.getPrefixBackColor()) {
			return mContext.getResources().getIdentifier(backColorResource(), null, null);
		}
		return R.drawable.back_color;
	}
	
	/**
	 * Builds a pressed/unpressed button from either the profile's prefixed logo pair or the fixed
	 * logo pair; a null profile gets the empty drawable instead.
	 */
	public Drawable getLogoButton(Profile profile) {
		if(profile == null)
			return mContext.getResources().getDrawable(R.drawable.empty);
		
		int untapped, tapped;		
		if (profile.getPrefixLogo()) {
			
			untapped = mContext.getResources().getIdentifier(logoResource(profile), null, null);
			tapped = mContext.getResources().getIdentifier(logoClickedResource(profile), null, null);
		} else {
			
			untapped = R.drawable.logo;
			tapped = R.drawable.logo_clicked;
		}
		Drawable drawable_untapped = mContext.getResources().getDrawable(untapped);
		Drawable drawable_tapped = mContext.getResources().getDrawable(tapped);
		
		StateListDrawable background = new StateListDrawable();
		// StateListDrawable uses the first entry that matches, so the three focused or pressed
		// combinations are listed before the catch-all; for example, pressed and unfocused matches
		// the third entry and shows the tapped image.
		background.addState(new int[] {android.R.attr.state_focused, -android.R.attr.state_pressed}, drawable_tapped);
		background.addState(new int[] {android.R.attr.state_focused, android.R.attr.state_pressed}, drawable_tapped);
		background.addState(new int[] {-android.R.attr.state_focused, android.R.attr.state_pressed}, drawable_tapped);
		// Matches any state without checked, so an idle button shows the untapped image; a checked
		// view matches none of the entries.
		background.addState(new int[] {-android.R.attr.state_checked}, drawable_untapped);
		return background;
	}
	
	/**
	 * Uses the selected profile, unlike getLogoButton, and resolves the prefixed name only when
	 * prefix_logo is set.
	 */
	public Drawable getLogo() {
		if(!assertProfileSelected())
			return mContext.getResources().getDrawable(R.drawable.logo);
		int drawable_id;
		if (mSelectedProfile.getPrefixLogo()) {
			
			drawable_id = mContext.getResources().getIdentifier(logoResource(mSelectedProfile), null, null);			
		} else {
			
			drawable_id = R.drawable.logo;			
		}
		return mContext.getResources().getDrawable(drawable_id);
	}
	
	/**
	 * getMissing and getMissingT both depend on the single prefix_missing flag, so a profile that
	 * sets it must provide both prefixed drawables.
	 */
	public Drawable getMissing() {
		if(!assertProfileSelected())
			return mContext.getResources().getDrawable(R.drawable.missing);
		
		int drawable_id;
		if (mSelectedProfile.getPrefixMissing()) {
			
			drawable_id = mContext.getResources().getIdentifier(missingResource(), null, null);			
		} else {
			drawable_id = R.drawable.missing;			
		}
		return mContext.getResources().getDrawable(drawable_id);		
	}
	
	public Drawable getMissingT() {
		if(!assertProfileSelected())
			return mContext.getResources().getDrawable(R.drawable.missing_t);		
		int drawable_id;
		if (mSelectedProfile.getPrefixMissing()) {
			
			drawable_id = mContext.getResources().getIdentifier(missing_tResource(), null, null);			
		} else {
			drawable_id = R.drawable.missing_t;			
		}
		return mContext.getResources().getDrawable(drawable_id);		
	}

	/**
	 * Each screen background follows one rule: if the screen's watermark flag is set, use the full
	 * background from getBackground, otherwise the plain colour from getBackColor. Both paths then
	 * apply the prefix flags, so there are four possible results per screen.
	 */
	public Drawable getArticleBackground() {
		if(!assertProfileSelected())
			return mContext.getResources().getDrawable(R.drawable.back_color);
		
		int drawable_id;
		if (mSelectedProfile.getWatermarkArticle()) {
			drawable_id = getBackground();		
		} else {
			drawable_id = getBackColor();
		}
		return mContext.getResources().getDrawable(drawable_id);
	}

	public Drawable getAboutBackground() {
		if(!assertProfileSelected())
			return mContext.getResources().getDrawable(R.drawable.back_color);
		
		int drawable_id;
		if (mSelectedProfile.getWatermarkAbout()) {
			drawable_id = getBackground();		
		} else {
			drawable_id = getBackColor();
		}
		return mContext.getResources().getDrawable(drawable_id);
	}

	public Drawable getNewsBackground() {
		if(!assertProfileSelected())
			return mContext.getResources().getDrawable(R.drawable.back_color);
		
		int drawable_id;
		if (mSelectedProfile.getWatermarkNews()) {
			drawable_id = getBackground();		
		} else {
			drawable_id = getBackColor();
		}
		return mContext.getResources().getDrawable(drawable_id);
	}
	
	public Drawable getMenuBackground() {
		if(!assertProfileSelected())
			return mContext.getResources().getDrawable(R.drawable.back_color);
		
		int drawable_id;
		if (mSelectedProfile.getWatermarkMenu()) {
			drawable_id = getBackground();		
		} else {
			drawable_id = getBackColor();
		}
		return mContext.getResources().getDrawable(drawable_id);
	}

	public Drawable getHomeBackground() {
		if(!assertProfileSelected())
			return mContext.getResources().getDrawable(R.drawable.back_color);
		
		int drawable_id;
		if (mSelectedProfile.getWatermarkHome()) {
			drawable_id = getBackground();		
		} else {
			drawable_id = getBackColor();
		}
		return mContext.getResources().getDrawable(drawable_id);
	}

	public Drawable getCalendarBackground() {
		if(!assertProfileSelected())
			return mContext.getResources().getDrawable(R.drawable.back_color);

		int drawable_id;
		if (mSelectedProfile.getWatermarkCal()) {
			drawable_id = getBackground();		
		} else {
			drawable_id = getBackColor();
		}
		return mContext.getResources().getDrawable(drawable_id);
	}

	/**
	 * False before any document has been parsed, and also when the list is empty or holds two or
	 * more profiles.
	 */
	public boolean hasOneProfile() {
		if (mProfiles == null)
			return false;
		return mProfiles.size() == 1;
	}
	
	/**
	 * True with exactly one profile, or when the user opted in and the stored id is positive; the
	 * unset value -1 fails the check. The id is not compared against the parsed profiles here.
	 */
	public boolean hasDefaultProfile() {
		if (hasOneProfile())
			return true;

		if (useDefaultProfile() && (defaultProfileId() > 0))
			return true;

		return false;
	}

	/**
	 * Unlike hasDefaultProfile, this does not check useDefaultProfile; with several profiles it
	 * looks for the stored id. For example, with ids 3, 7 and 9 and a stored 7, the second profile
	 * is selected, while a stored -1 matches none and the method returns false.
	 */
	public boolean selectProfile() {
		if (!hasOneProfile()) {
			// No settings parsed yet, so there is nothing to select
			if (mProfiles == null)
				return false;
			long profile_id = defaultProfileId();
			for (int i = 0; i < mProfiles.size(); ++i) {
				Profile p = mProfiles.get(i);
				if (p.getDispensaryId() == profile_id) {
					selectProfile(p);
					return true;
				}
			}
			return false;
		}
		selectProfile(mProfiles.get(0));
		return true;
	}

	public ArrayList<Profile> getProfiles() {
		return mProfiles;
	}
	
	/**
	 * Returns -1 when nothing can be selected, the same value defaultProfileId reports when no
	 * default is stored.
	 */
	public long getSelectedProfileId() {
		if(!assertProfileSelected())
			return -1;
		return mSelectedProfile.getDispensaryId();
	}
	
	/**
	 * Selects lazily on first use. When selection fails it stops the services as a side effect, so
	 * each accessor call made with no selectable profile issues those stopService calls again.
	 */
	private boolean assertProfileSelected() {
		if(mSelectedProfile != null)
			return true;
		if(selectProfile())
			return true;
		
		stopServices();
		return false;
	}
	
	/**
	 * Stops the five content services; stopService only returns false for a service that is not
	 * running, so this can be called repeatedly.
	 */
	private void stopServices() {
		Intent svc = new Intent(mContext, NewsFeedService.class);
		mContext.stopService(svc);
		
		Intent svc1 = new Intent(mContext, MenuService.class);
		mContext.stopService(svc1);
		
		Intent svc2 = new Intent(mContext, AboutService.class);
		mContext.stopService(svc2);
		
		Intent svc3 = new Intent(mContext, CalendarService.class);
		mContext.stopService(svc3);

		Intent svc4 = new Intent(mContext, HomeService.class);
		mContext.stopService(svc4);
	}
	
	/**
	 * Services are stopped only when switching between two different ids; the first selection, or
	 * selecting the same id again, leaves them running. A null argument throws once a profile is
	 * already selected.
	 */
	public void selectProfile(Profile profile) {
		if(mSelectedProfile != null && mSelectedProfile.getDispensaryId() != profile.getDispensaryId()) {
			stopServices();
		}
		mSelectedProfile = profile;
	}

	/**
	 * Linear search that stops at the first profile with the id; an unknown id leaves the current
	 * selection unchanged. This overload requires that a document has been parsed.
	 */
	public void selectProfile(long profileId){
		for (int i = 0; i < mProfiles.size(); ++i) {
			Profile p = mProfiles.get(i);
			if (profileId == p.getDispensaryId()) {
				selectProfile(p);
				break;
			}
		}
	}
	
	/**
	 * Defaults to false when the preference has never been written.
	 */
	public boolean useDefaultProfile() {
		 // Restore preferences
	     SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	     boolean default_preference = settings.getBoolean("default_preference", false);
	     return default_preference;				
	}
	
	/**
	 * commit writes synchronously and returns whether the write succeeded; that result is ignored
	 * here.
	 */
	public void setUseDefaultProfile(boolean value) {
		 // We need an Editor object to make preference changes.
        SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
		 editor.putBoolean("default_preference", value);

		 // Commit the edits!
		 editor.commit();
	}

	/**
	 * Returns -1 when no default has been stored, which hasDefaultProfile treats as no default.
	 */
	public long defaultProfileId() {
		 // Restore preferences
	     SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	     long default_profile = settings.getLong("default_profile", -1);
	     return default_profile;				
	}

	public void setDefaultProfileId(long value) {
		 // We need an Editor object to make preference changes.
       SharedPreferences settings = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
       SharedPreferences.Editor editor = settings.edit();
		 editor.putLong("default_profile", value);

		 // Commit the edits!
		 editor.commit();
	}

	/**
	 * Returns a new map with dispensaryId and dispensaryName; with no selectable profile the
	 * values are "-1" and "Unknown", so callers always get both keys.
	 */
	public Map<String,String> getDefaultEventData() {
		Map<String,String> data = new HashMap<String, String>();
		if(assertProfileSelected()) {
			data.put("dispensaryId", Long.toString(getSelectedProfileId()));
			data.put("dispensaryName", getName());
		} else {
			data.put("dispensaryId", "-1");
			data.put("dispensaryName", "Unknown");
		}
		return data;
	}
	
	/**
	 * Returns an empty string when nothing can be selected, so callers never get null from this
	 * fallback path.
	 */
	public String getName() {
		if(!assertProfileSelected())
			return "";
		return mSelectedProfile.getName();
	}
	
	/**
	 * With no profile this reports false, so ad code falls back to the non-AdWhirl path.
	 */
	public boolean getUseAdWhirl() {
		if(!assertProfileSelected())
			return false;
		return mSelectedProfile.getUseAdWhirl();
	}
	
	public String getAdWhirlApiKey() {
		if(!assertProfileSelected())
			return "";
		return mSelectedProfile.getAdWhirlApiKey();
	}
	
	/**
	 * The URL accessors return the shared fallback URL only when no profile can be selected;
	 * otherwise they pass through the profile's value unchanged.
	 */
	public URL getCustomAdURL() {
		if(!assertProfileSelected())
			return mEmptyURL;
		return mSelectedProfile.getCustomAdURL();
	}
	
	public URL getRssFeedURL() {
		if(!assertProfileSelected())
			return mEmptyURL;
		return mSelectedProfile.getRssFeedURL();
	}
	
	public URL getMenuURL() {
		if(!assertProfileSelected())
			return mEmptyURL;
		return mSelectedProfile.getMenuURL();		
	}
	
	public URL getCalendarURL() {
		if(!assertProfileSelected())
			return mEmptyURL;
		return mSelectedProfile.getCalendarURL();		
	}
	
	public URL getAboutURL() {
		if(!assertProfileSelected())
			return mEmptyURL;
		return mSelectedProfile.getAboutURL();		
	}
	
	public URL getDealURL() {
		if(!assertProfileSelected())
			return mEmptyURL;
		return mSelectedProfile.getDealURL();				
	}

	public URL getMotdURL() {
		if(!assertProfileSelected())
			return mEmptyURL;
		return mSelectedProfile.getMotdURL();				
	}

	public URL getLoginURL() {
		if(!assertProfileSelected())
			return mEmptyURL;
		return mSelectedProfile.getLoginURL();				
	}

	public URL getRegisterURL() {
		if(!assertProfileSelected())
			return mEmptyURL;
		return mSelectedProfile.getRegisterURL();				
	}

	/**
	 * The constants 300 and 50 apply only when no profile can be selected. With a selection, the
	 * parsed value is returned, and that is 0 if the element never appeared.
	 */
	public int getAdsUpdatePeriod() {
		if(!assertProfileSelected())
			return 300;
		return mAdsUpdatePeriod;
	}
		
	public int getRssUpdatePeriod() {
		if(!assertProfileSelected())
			return 300;
		return mRssUpdatePeriod;
	}
		
	public int getRssMaxItems() {
		if(!assertProfileSelected())
			return 50;		
		return mRssMaxItems;
	}
	
	public int getMenuUpdatePeriod() {
		if(!assertProfileSelected())
			return 300;		
		return mMenuUpdatePeriod;
	}
	
	public int getCalendarUpdatePeriod() {
		if(!assertProfileSelected())
			return 300;		
		return mCalendarUpdatePeriod;
	}
	
	public int getCalendarMaxItems() {
		if(!assertProfileSelected())
			return 50;		
		return mCalendarMaxItems;
	}
	
	public int getAboutUpdatePeriod() {
		if(!assertProfileSelected())
			return 300;		
		return mAboutUpdatePeriod;
	}
	
	public int getHomeUpdatePeriod() {
		if(!assertProfileSelected())
			return 300;		
		return mHomeUpdatePeriod;
	}
	
	/**
	 * The watermark and prefix getters report false when nothing can be selected, which matches
	 * the unprefixed, unwatermarked fallbacks of the drawable methods.
	 */
	public boolean getWatermarkHome() {
		if(!assertProfileSelected())
			return false;		
		return mSelectedProfile.getWatermarkHome();
	}

	public boolean getWatermarkNews() {
		if(!assertProfileSelected())
			return false;		
		return mSelectedProfile.getWatermarkNews();
	}

	public boolean getWatermarkCal() {
		if(!assertProfileSelected())
			return false;		
		return mSelectedProfile.getWatermarkCal();
	}

	public boolean getWatermarkAbout() {
		if(!assertProfileSelected())
			return false;		
		return mSelectedProfile.getWatermarkAbout();
	}

	public boolean getWatermarkMenu() {
		if(!assertProfileSelected())
			return false;		
		return mSelectedProfile.getWatermarkMenu();
	}

	public boolean getWatermarkArticle() {
		if(!assertProfileSelected())
			return false;		
		return mSelectedProfile.getWatermarkArticle();
	}

	public boolean getPrefixBackground() {
		if(!assertProfileSelected())
			return false;		
		return mSelectedProfile.getPrefixBackground();
	}

	public boolean getPrefixBackColor() {
		if(!assertProfileSelected())
			return false;		
		return mSelectedProfile.getPrefixBackColor();
	}

	public boolean getPrefixLogo() {
		if(!assertProfileSelected())
			return false;		
		return mSelectedProfile.getPrefixLogo();
	}

	public boolean getPrefixMissing() {
		if(!assertProfileSelected())
			return false;		
		return mSelectedProfile.getPrefixMissing();
	}

	/**
	 * Parsing another document replaces the profile list and clears the selection but does not
	 * stop services; the shared periods keep their old values unless the new document sets them
	 * again.
	 */
	@Override
	public void startDocument() throws SAXException {
		mProfiles = new ArrayList<Profile>();
		mCurrentProfile = null;
		mSelectedProfile = null;
	}

	@Override
	public void endDocument() throws SAXException {
	}

	/**
	 * Resetting the buffer to an empty string lets characters append without a null check, and it
	 * also drops whitespace collected between tags.
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		mBuffer = "";
		// Every field tag writes to mCurrentProfile, so field elements must appear inside a
		// profile element.
		if (localName.equals(PROFILE_ELEMENT)) {
			mCurrentProfile = new Profile();
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals(ROOT_ELEMENT)) {
		} else if (localName.equals(PROFILE_ELEMENT)) {
			// Profiles are added when their tag closes, so list order follows document order and
			// drives which profile hasOneProfile and the id search find.
			mProfiles.add(mCurrentProfile);
			mCurrentProfile = null;
		} else if (localName.equals(DISPENSARY_ID_ELEMENT)) {
			try {
				// The text is parsed as-is; text with surrounding whitespace, such as a newline
				// before 12, makes parseLong throw. That error is wrapped in a RuntimeException,
				// which aborts the whole parse.
				mCurrentProfile.setDispensaryId(Long.parseLong(mBuffer));
			} catch (NumberFormatException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(PREFIX_ELEMENT)) {
			mCurrentProfile.setPrefix(mBuffer);
		} else if (localName.equals(NAME_ELEMENT)) {
			mCurrentProfile.setName(mBuffer);
		} else if (localName.equals(AD_WHIRL_ELEMENT)) {
			// Warns when a custom ad URL was already stored; whichever of the two tags comes last
			// decides useAdWhirl, so adwhirl followed by custom_ad_url ends as false.
			if (mCurrentProfile.getCustomAdURL() != null)
				AppUtils.ShowLongToast(mContext, "Both adwhirl_api_key and custom_ad_url in settings file, use only one.");
			mCurrentProfile.setUseAdWhirl(true);
			mCurrentProfile.setAdWhirlApiKey(mBuffer);
		} else if (localName.equals(CUSTOM_AD_ELEMENT)) {
			// Mirror check for the opposite order: the toast appears when an API key was already
			// stored.
			if (mCurrentProfile.getAdWhirlApiKey() != null)
				AppUtils.ShowLongToast(mContext, "Both adwhirl_api_key and custom_ad_url in settings file, use only one.");
			mCurrentProfile.setUseAdWhirl(false);
			try {
				// A string with no protocol or an unknown one makes the URL constructor throw, and
				// the parse fails with that exception wrapped.
				mCurrentProfile.setCustomAdURL(new URL(mBuffer));
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(RSS_FEED_ELEMENT)) {
			try {
				mCurrentProfile.setRssFeedURL(new URL(mBuffer));
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(RSS_MAX_ITEMS_ELEMENT)) {
			try {
				// Item limits, like the periods, are stored on this object, so each profile's
				// value overwrites the one before it.
				mRssMaxItems = Integer.parseInt(mBuffer);
			} catch (NumberFormatException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(MENU_LIST_ELEMENT)) {
			try {
				mCurrentProfile.setMenuURL(new URL(mBuffer));
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(CALENDAR_ELEMENT)) {
			try {
				mCurrentProfile.setCalendarURL(new URL(mBuffer));
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(ABOUT_ELEMENT)) {
			try {
				mCurrentProfile.setAboutURL(new URL(mBuffer));
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(DEAL_ELEMENT)) {
			try {
				mCurrentProfile.setDealURL(new URL(mBuffer));
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(MOTD_ELEMENT)) {
			try {
				mCurrentProfile.setMotdURL(new URL(mBuffer));
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(LOGIN_ELEMENT)) {
			try {
				mCurrentProfile.setLoginURL(new URL(mBuffer));
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(REGISTER_ELEMENT)) {
			try {
				mCurrentProfile.setRegisterURL(new URL(mBuffer));
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(ADS_UPDATE_ELEMENT)) {
			try {
				// Periods are plain integers taken straight from the text; no unit conversion or
				// range check happens here.
				mAdsUpdatePeriod = Integer.parseInt(mBuffer);
			} catch (NumberFormatException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(RSS_UPDATE_ELEMENT)) {
			try {
				mRssUpdatePeriod = Integer.parseInt(mBuffer);
			} catch (NumberFormatException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(RSS_MAX_ITEMS_ELEMENT)) {
			try {
				mRssMaxItems = Integer.parseInt(mBuffer);
			} catch (NumberFormatException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(MENU_UPDATE_ELEMENT)) {
			try {
				mMenuUpdatePeriod = Integer.parseInt(mBuffer);
			} catch (NumberFormatException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(CALENDAR_UPDATE_ELEMENT)) {
			try {
				mCalendarUpdatePeriod = Integer.parseInt(mBuffer);
			} catch (NumberFormatException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(CALENDAR_MAX_ITEMS_ELEMENT)) {
			try {
				mCalendarMaxItems = Integer.parseInt(mBuffer);
			} catch (NumberFormatException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(ABOUT_UPDATE_ELEMENT)) {
			try {
				mAboutUpdatePeriod = Integer.parseInt(mBuffer);
			} catch (NumberFormatException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(HOME_UPDATE_ELEMENT)) {
			try {
				mHomeUpdatePeriod = Integer.parseInt(mBuffer);
			} catch (NumberFormatException e) {
				throw new RuntimeException(e);
			}
		} else if (localName.equals(WATERMARK_HOME)) {
			// Flags are only ever set to true here; a profile that omits the element keeps
			// whatever value Profile starts with.
			mCurrentProfile.setWatermarkHome(true);
		} else if (localName.equals(WATERMARK_NEWS)) {
			mCurrentProfile.setWatermarkNews(true);
		} else if (localName.equals(WATERMARK_CAL)) {
			mCurrentProfile.setWatermarkCal(true);
		} else if (localName.equals(WATERMARK_ABOUT)) {
			mCurrentProfile.setWatermarkAbout(true);
		} else if (localName.equals(WATERMARK_MENU)) {
			mCurrentProfile.setWatermarkMenu(true);
		} else if (localName.equals(WATERMARK_ARTICLE)) {
			mCurrentProfile.setWatermarkArticle(true);
		} else if (localName.equals(PREFIX_BACKGROUND)) {
			mCurrentProfile.setPrefixBackground(true);
		} else if (localName.equals(PREFIX_BACK_COLOR)) {
			mCurrentProfile.setPrefixBackColor(true);
		} else if (localName.equals(PREFIX_LOGO)) {
			mCurrentProfile.setPrefixLogo(true);
		} else if (localName.equals(PREFIX_MISSING)) {
			mCurrentProfile.setPrefixMissing(true);
		}
		// Clearing the buffer marks that no element is open for text.
		mBuffer = null;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Called once or more per text node; each piece is added to the buffer so the full text is
		// there when endElement runs.
		mBuffer += new String(ch, start, length);
	}
}

/*
 * Reads a dispensary XML feed with SAX, stores each valid dispensary through a DispensaryDbAdapter
 * and prunes other entries right after each store. startElement clears the text buffer and, at
 * each dispensary, resets every collected field. endElement turns the trimmed text of the element
 * that just closed into a string, number, URL or date member, and on a closing dispensary passes
 * them to createOrUpdateDispensary, then calls deleteAllOtherDispensaries. Validation differs by
 * field: a bad id, date or profile picture, or a website or video that is non-empty and fails to
 * parse, fails the whole item, while bad gallery images are just dropped. Nothing is written when
 * the adapter is null.
 */
package com.privibex.vaporroom.app.handlers;

import com.privibex.vaporroom.app.AppController;
import com.privibex.vaporroom.app.data.DispensaryDbAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DispensaryHandler extends DefaultHandler {

    public static final String KEY_ITEM = "dispensary";
    public static final String KEY_KEY = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_PHONE = "phone";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_ABOUT = "about";
    public static final String KEY_DATE = "xmlMade";
    public static final String KEY_VIDEO = "video";
    public static final String KEY_WEBSITE = "website";
    public static final String KEY_PROFILE_PIC = "profile_picture";
    public static final String KEY_IMG1 = "image1";
    public static final String KEY_IMG2 = "image2";
    public static final String KEY_IMG3 = "image3";
    public static final String KEY_IMG4 = "image4";
    public static final String KEY_IMG5 = "image5";

    /**
     * Reset to true at each dispensary start; a false value at the closing tag skips both storing
     * and pruning for that item.
     */
    private boolean noErrors = false;
    private DispensaryDbAdapter mAdapter;
    private String mBuffer = null;
    /**
     * Stays -1 when the feed gives no id for the item.
     */
    private long mKey = - 1;
    private String mName = null;
    private String mAddress = null;
    private String mPhone = null;
    private String mEmail = null;
    private String mAbout = null;
    private Date mDate = null;
    private URL mVideo = null;
    private URL mWebsite = null;
    private URL mProfilePic = null;
    private URL mImage1 = null;
    private URL mImage2 = null;
    private URL mImage3 = null;
    private URL mImage4 = null;
    private URL mImage5 = null;

    // ===========================================================
    // Constructors
    // ===========================================================

    public DispensaryHandler(DispensaryDbAdapter adapter) {
        super();
        mAdapter = adapter;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {

    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        mBuffer = "";
        if (localName.equals(KEY_ITEM)) {
            noErrors = true;
            mKey = -1;
            mName = null;
            mAddress  = null;
            mPhone  = null;
            mEmail  = null;
            mAbout  = null;
            mDate = null;
            mVideo = null;
            mWebsite = null;
            mProfilePic  = null;
            mImage1 = null;
            mImage2 = null;
            mImage3 = null;
            mImage4 = null;
            mImage5 = null;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // Trimmed once, then compared against every field name; elements match by local name
        // regardless of nesting.
        String trimmed = mBuffer.trim();
        if(localName.equals(KEY_NAME)) {
            mName = trimmed;
        }
        if(localName.equals(KEY_KEY)) {
            try {
                mKey = Long.parseLong(trimmed);
            } catch (NumberFormatException e) {
                noErrors = false;
            }
        }
        if(localName.equals(KEY_ADDRESS)) {
            mAddress = trimmed;
        }
        if(localName.equals(KEY_PHONE)) {
            mPhone = trimmed;
        }
        if(localName.equals(KEY_EMAIL)) {
            mEmail = trimmed;
        }
        if(localName.equals(KEY_ABOUT)) {
            mAbout = trimmed;
        }
        // An empty website is allowed and leaves the field null; only non-empty text that fails to
        // parse fails the item. Video follows the same rule.
        if(localName.equals(KEY_WEBSITE) && trimmed.length() > 0) {
            try {
                mWebsite = new URL(trimmed);
            } catch (MalformedURLException e) {
                noErrors = false;
            }
        }
        if(localName.equals(KEY_VIDEO) && trimmed.length() > 0) {
            try {
                mVideo = new URL(trimmed);
            } catch (MalformedURLException e) {
                noErrors = false;
            }
        }
        // Unlike website and video, an empty profile picture fails the item, because new URL on an
        // empty string throws.
        if(localName.equals(KEY_PROFILE_PIC)) {
            try {
                mProfilePic = new URL(trimmed);
            } catch (MalformedURLException e) {
                noErrors = false;
            }
        }
        // Gallery images are optional: bad or empty text leaves the slot null and the dispensary
        // is still stored, and image2 to image5 behave the same way.
        if(localName.equals(KEY_IMG1)) {
            try {
                mImage1 = new URL(trimmed);
            } catch (MalformedURLException e) {
                mImage1 = null;
            }
        }
        if(localName.equals(KEY_IMG2)) {
            try {
                mImage2 = new URL(trimmed);
            } catch (MalformedURLException e) {
                mImage2 = null;
            }
        }
        if(localName.equals(KEY_IMG3)) {
            try {
                mImage3 = new URL(trimmed);
            } catch (MalformedURLException e) {
                mImage3 = null;
            }
        }
        if(localName.equals(KEY_IMG4)) {
            try {
                mImage4 = new URL(trimmed);
            } catch (MalformedURLException e) {
                mImage4 = null;
            }
        }
        if(localName.equals(KEY_IMG5)) {
            try {
                mImage5 = new URL(trimmed);
            } catch (MalformedURLException e) {
                mImage5 = null;
            }
        }

        if (localName.equals(KEY_DATE)) {
            // A null from ParseDate is treated as an unusable date and fails the item.
            mDate = AppController.ParseDate(trimmed);
            if (mDate == null)
                noErrors = false;
        }
        if (mAdapter != null) {
            if (localName.equals(KEY_ITEM)) {
                if (noErrors) {
                    // Runs once per valid dispensary, as soon as its closing tag is read, using
                    // whatever the fields hold at that moment.
                    long id = mAdapter.createOrUpdateDispensary(mKey, mName, mAddress, mPhone,
                            mEmail, mAbout, mVideo, mWebsite, mDate, mProfilePic, mImage1, mImage2,
                            mImage3, mImage4, mImage5);
                    // Pruning follows every single store instead of the end of the feed, and it
                    // receives both the returned row id and the feed key. With two valid items the
                    // call runs twice, the second time with the second item's values.
                    mAdapter.deleteAllOtherDispensaries(id, mKey);
                    System.out.println("Id: " + id);

                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks, so each chunk is appended to the
        // buffer cleared at the last start tag.
        mBuffer += new String(ch, start, length);
    }
}

/*
 * Reads a deals XML feed with SAX, writes each valid deal into a DealDbAdapter and prunes stored
 * deals when the root element closes. startElement clears the text buffer and, on each deal,
 * resets every collected field. endElement parses the trimmed text of whichever field just closed
 * into the matching member and, on a closing deal, sends all of them to the adapter. The id
 * returned for the last stored deal is kept across items and decides, at the closing deals
 * element, whether to delete all other deals or every deal. With a null adapter the feed is parsed
 * but nothing is stored or deleted.
 */
package com.privibex.vaporroom.app.handlers;

import com.privibex.vaporroom.app.AppController;
import com.privibex.vaporroom.app.data.DealDbAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DealHandler extends DefaultHandler {
    public static final String KEY_ROOT = "deals";
    public static final String KEY_ITEM = "deal";
    public static final String KEY_ID = "id";
    public static final String KEY_TEXT = "text";
    public static final String KEY_HEADLINE = "headline";
    public static final String KEY_DISCLAIMER = "disclaimer";
    public static final String KEY_START = "start";
    public static final String KEY_END = "end";
    public static final String KEY_DATE = "xmlMade";
    public static final String KEY_THUMB_URL ="thumbnail";
    public static final String KEY_PRODUCT_ID ="product_id";
    public static final String KEY_PRODUCT_DESCRIPTION ="product_deal_description";
    public static final String KEY_PRODUCT_PRICE ="product_deal_price";
    public static final String KEY_PRODUCT_LONG_PRICE ="product_deal_long_price";


    /**
     * Set true at each deal start; a bad id, product id or date turns it false and the deal is
     * skipped, while empty text fields and a bad thumbnail do not.
     */
    private boolean noErrors = false;
    private DealDbAdapter mAdapter;
    private String mBuffer = null;
    private long mId = -1;
    private String mText = null;
    private String mHeadline = null;
    private String mDisclaimer = null;
    private Date mStart = null;
    private Date mEnd = null;
    private Date mChanged = null;
    private URL mThumbURL = null;
    private long mProductId = -1;
    private String mProductDescription = null;
    private String mProductPrice = null;
    private String mProductLongPrice = null;
    /**
     * Id returned by the adapter for the most recent stored deal; stays -1 until a deal is stored
     * in the current document.
     */
    private long mDealId = -1;

    // ===========================================================
    // Constructors
    // ===========================================================

    public DealHandler(DealDbAdapter adapter) {
        super();
        mAdapter = adapter;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void startDocument() throws SAXException {
        // Reset per document so a reused handler doesn't prune against an id left over from an
        // earlier feed.
        mDealId = -1;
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
            mId = -1;
            mText = null;
            mDisclaimer = null;
            mHeadline=null;
            mStart = null;
            mEnd = null;
            mChanged = null;
            mThumbURL=null;
            // Numeric fields absent from the feed reach the adapter as -1, and absent strings,
            // dates and thumbnail as null.
            mProductId = -1;
            mProductDescription = null;
            mProductPrice = null;
            mProductLongPrice = null;

        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // Fields are matched by local name alone, wherever the element sits, so an id element
        // anywhere inside a deal overwrites mId.
        String trimmed = mBuffer.trim();
        if (localName.equals(KEY_ID)) {
            try {
                mId = Long.parseLong(trimmed);
            } catch (NumberFormatException error) {
                noErrors = false;
            }
        }
        if (localName.equals(KEY_HEADLINE)) {
            mHeadline = trimmed;
        }
        if (localName.equals(KEY_TEXT)) {
            mText = trimmed;
        }
        if (localName.equals(KEY_DISCLAIMER)) {
            mDisclaimer = trimmed;
        }
        // A missing or bad thumbnail only clears the URL: an empty element makes new URL throw,
        // and the deal is still stored without one.
        if(localName.equals(KEY_THUMB_URL))
        {
            try {
                mThumbURL = new URL(trimmed);
            } catch (MalformedURLException e) {
               mThumbURL =  null;
            }
        }
        if (localName.equals(KEY_DATE)) {
            // A null from ParseDate counts as a failed deal; the start and end dates below follow
            // the same rule.
            mChanged = AppController.ParseDate(trimmed);
            if (mChanged == null)
                noErrors = false;
        }
        if (localName.equals(KEY_START)) {
            mStart = AppController.ParseDate(trimmed);
            if (mStart == null)
                noErrors = false;
        }
        if (localName.equals(KEY_END)) {
            mEnd = AppController.ParseDate(trimmed);
            if (mEnd == null)
                noErrors = false;
        }
        if (localName.equals(KEY_PRODUCT_ID)) {
            try {
                mProductId = Long.parseLong(trimmed);
            } catch (NumberFormatException error) {
                noErrors = false;
            }
        }
        if (localName.equals(KEY_PRODUCT_DESCRIPTION)) {
            mProductDescription = trimmed;
        }
        if (localName.equals(KEY_PRODUCT_PRICE)) {
            mProductPrice = trimmed;
        }
        if (localName.equals(KEY_PRODUCT_LONG_PRICE)) {
            mProductLongPrice = trimmed;
        }


        if (mAdapter != null) {
            if (localName.equals(KEY_ITEM)) {
                if (noErrors) {
                    // Each successful store overwrites mDealId, so only the last stored deal's id
                    // survives to the root check.
                    mDealId = mAdapter.createOrUpdateDeal(mId, mHeadline, mText, mDisclaimer, mStart,
                            mEnd, mThumbURL, mChanged, mProductId, mProductDescription, mProductPrice,
                            mProductLongPrice);

                }
            }
            if (localName.equals(KEY_ROOT)) {
                // Example: three deals stored with ids 4, 9 and 12 pass only 12 to
                // deleteAllOtherDeals. If no deal was stored, as with an empty deals element or
                // one where every deal failed, mDealId is still -1 and deleteAll runs instead.
                if (mDealId > 0) {
                    mAdapter.deleteAllOtherDeals(mDealId);
                    System.out.println("Id: " + mDealId);
                }
                else
                {
                    mAdapter.deleteAll();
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

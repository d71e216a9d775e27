/*
 * SAX callbacks that turn a menu XML feed into rows in a product table, or into a missing-menu
 * notice when the feed has none. Each product's child elements are parsed into the member fields.
 * At the product's end tag, the product is written with createOrUpdateProduct, but only if every
 * field parsed and a menu element is open, and its id goes into a set. At the end of menu, rows
 * whose ids are not in that set are deleted. A missing_menu element instead stores its headline
 * and text as a notice and empties the product table.
 */
package com.privibex.vaporroom.app.handlers;

import com.privibex.vaporroom.app.AppController;
import com.privibex.vaporroom.app.data.MissingMenuDbAdapter;
import com.privibex.vaporroom.app.data.ProductDbAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProductHandler extends DefaultHandler {




    public static final String KEY_MISSING_ITEM 	= "missing_menu";
    public static final String KEY_HEADLINE 		= "headline";
    public static final String KEY_TEXT 			= "text";

    public static final String KEY_MENU				= "menu";
    public static final String KEY_ITEM 			= "product";
    public static final String KEY_NAME 			= "name";
    public static final String KEY_DESCRIPTION 		= "description";
    public static final String KEY_PRICE 			= "price";
    public static final String KEY_LONG_PRICE 		= "long_price";
    public static final String KEY_CATEGORY 		= "category";
    public static final String KEY_THUMB_URL		= "thumbnail";
    public static final String KEY_IMG_URL 			= "image";
    public static final String KEY_ORDER 			= "order";
    public static final String KEY_DATE 			= "xmlMade";
    public static final String KEY_ID 				= "id";

    /**
     * Set true at the start of each product or missing_menu and cleared by any field that fails to
     * parse, so it decides whether that record is stored.
     */
    private boolean noErrors = false;
    /**
     * True after a menu start tag and false after a missing_menu start tag: products are stored
     * only while it is true, and the notice only while it is false.
     */
    private boolean haveRealMenu = false;


    private String mBuffer = null;
    private String mName = null;
    private String mDescription = null;
    private String mPrice = null;
    private String mCategory = null;
    private String mLongPrice = null;
    /**
     * Default order for a product without an order element; it is restored at each product start.
     */
    private int mOrder = 50;
    private long mId = -1;
    private Date mDate = null;
    private URL mThumbURL	 = null;
    private URL mImageURL	 = null;


    private String mHeadline = null;
    private String mText = null;


    /**
     * Ids of the products stored in the current menu, recreated at each menu start; the menu end
     * tag deletes rows not in this set.
     */
    private HashSet<Long> idList = null;


    private ProductDbAdapter mAdapter = null;
    private MissingMenuDbAdapter mMissingAdapter = null;



    public ProductHandler(ProductDbAdapter adapter, MissingMenuDbAdapter missingAdapter) {
        mAdapter = adapter;
        mMissingAdapter = missingAdapter;
    }


    @Override
    public void startDocument() throws SAXException {}


    @Override
    public void endDocument() throws SAXException {}




    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {

        // Clearing here means each end tag sees only the text gathered since the latest start tag.
        mBuffer = "";
        if (localName.equals(KEY_ITEM)) {
            noErrors = true;
            mName = null;
            mDescription = null;
            mPrice = null;
            mCategory = null;
            mLongPrice = null;
            mOrder = 50;
            mId = -1;
            mDate = null;
            mThumbURL = null;
            mImageURL = null;

        }
        else if (localName.equals(KEY_MISSING_ITEM)) {
            noErrors = true;
            // Products that follow a missing_menu inside the same menu are no longer stored.
            haveRealMenu = false;
            mHeadline = null;
            mText = null;
        }
        else if (localName.equals(KEY_MENU)) {
            haveRealMenu = true;
            idList = new HashSet<Long>();
            // A real menu discards any stored missing-menu notice.
            mMissingAdapter.deleteAll();
        }



    }



    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {




        // Trimmed so indentation around the text does not end up in fields or break number and URL
        // parsing.
        String buffer = mBuffer.trim();

        if (localName.equals(KEY_HEADLINE)) {
            mHeadline = buffer ;
        }



        if (localName.equals(KEY_TEXT)) {
            mText = buffer ;
        }



        if (localName.equals(KEY_NAME)) {
            mName = buffer ;
        }

        if (localName.equals(KEY_DESCRIPTION)) {
            mDescription = buffer ;
        }

        if (localName.equals(KEY_PRICE)) {
            mPrice = buffer ;
        }

        if (localName.equals(KEY_LONG_PRICE)) {
            mLongPrice = buffer ;
        }


        if (localName.equals(KEY_CATEGORY)) {
            mCategory = buffer ;
        }



        if (localName.equals(KEY_THUMB_URL)) {
            // On a malformed URL the field keeps the null set at product start, and the whole
            // product is rejected.
            try {
                mThumbURL = new URL(buffer);
            } catch (MalformedURLException e) {
                noErrors = false;
            }
        }


        if (localName.equals(KEY_IMG_URL)) {
            try {
                mImageURL = new URL(buffer);
            } catch (MalformedURLException e) {
                noErrors = false;
            }
        }

        if (localName.equals(KEY_DATE)) {
            mDate = AppController.ParseDate(buffer);

            // A null from ParseDate is treated as a failed parse.
            if(mDate == null)
                noErrors = false;

        }

        if (localName.equals(KEY_ORDER)) {
            try {
                mOrder = Integer.parseInt(buffer);
            } catch (NumberFormatException e) {
                noErrors = false;
            }
        }
		
        // Without an id element mId stays -1, and the product is still stored with that id; for
        // example, an id of 12 is stored as 12.
        if (localName.equals(KEY_ID)) {
            try {
                mId = Long.parseLong(buffer);
            } catch (NumberFormatException e) {
                noErrors = false;
            }
        }




        if (localName.equals(KEY_ITEM)) {

            // Without a product adapter, end tags of products store nothing.
            if(mAdapter==null){
                return;
            }

            if(noErrors && haveRealMenu) {	/* Only store products whose fields all parsed */
                long retId = mAdapter.createOrUpdateProduct(mId, mCategory, mName, mDescription, mPrice, mLongPrice, mOrder, mDate, mThumbURL, mImageURL);
                // The parsed mId is recorded, not the returned retId, so the later cleanup keeps
                // rows by feed id.
                idList.add(mId);
                System.out.println("Id: " + retId);
            }
        }



        if (localName.equals(KEY_MISSING_ITEM)) {

            if(mAdapter==null || mMissingAdapter==null){
                return;
            }

            if(noErrors && !haveRealMenu) {	/* No real menu: replace the products with the missing-menu notice */


                // Deleting before the insert keeps at most one notice from this step.
                mMissingAdapter.deleteAll();
                long retId = mMissingAdapter.createMissingMenu(mHeadline, mText);
                System.out.println("Id: " + retId);

                // A notice replaces the whole product list.
                mAdapter.deleteAll();
            }
        }






        if (localName.equals(KEY_MENU)) {
            if(mAdapter==null){
                return;
            }
            mAdapter.deleteNotInList(idList);
        }



    }




    @Override
    public void characters(char[] ch, int start, int length) {
        // A parser may deliver one text node in several calls, so the pieces are appended rather
        // than assigned.
        mBuffer += new String(ch, start, length);
    }
}

/*
 * Parses message-of-the-day XML with SAX and stores each message through a MotdDbAdapter. Text
 * gathered by characters is cleared at each element start, and closing headline and text elements
 * save the trimmed text. Closing a message element either inserts the headline and text and then
 * deletes the other stored messages by the new id, or, when no text was seen, deletes all stored
 * messages. With a null adapter, parsing still runs but nothing is stored or deleted.
 */
package com.privibex.vaporroom.app.handlers;

import com.privibex.vaporroom.app.data.MotdDbAdapter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MotdHandler extends DefaultHandler {

    private static final String ITEM_ELEMENT = "message";

    private static final String HEADLINE_ELEMENT = "headline";

    private static final String TEXT_ELEMENT = "text";


    private boolean noErrors = false;
    private MotdDbAdapter mAdapter;
    private String mBuffer = null;
    private String mHeadline = null;
    private String mText = null;

    // ===========================================================
    // Constructors
    // ===========================================================

    public MotdHandler(MotdDbAdapter adapter) {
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
        if (localName.equals(ITEM_ELEMENT)) {
            // Reset per message so that a headline or text from a previous message cannot be
            // stored with this one.
            noErrors = true;
            mHeadline = null;
            mText = null;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        String trimmed = mBuffer.trim();
        if (localName.equals(HEADLINE_ELEMENT)) {
            mHeadline = trimmed;
        }
        if (localName.equals(TEXT_ELEMENT)) {
            mText = trimmed;
        }
        if (mAdapter != null) {
            if (localName.equals(ITEM_ELEMENT)) {
                // A missing headline is passed on as null, but a message without a text element
                // clears the stored messages instead of adding one.
                if (noErrors && (mText != null)) {
                    long id = mAdapter.createMotd(mHeadline, mText);
                    // Deleting after inserting means the newest message replaces earlier ones
                    // rather than piling up beside them.
                    mAdapter.deleteAllOtherMotds(id);
                    System.out.println("Id: "+id);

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
        mBuffer += new String(ch, start, length);
    }
}

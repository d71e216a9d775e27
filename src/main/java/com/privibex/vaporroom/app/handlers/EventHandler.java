/*
 * Reads a calendar XML feed with SAX and stores each valid event through an EventDbAdapter. When
 * the calendar closes, it passes the adapter the set of event ids collected during the parse.
 * startElement clears the text buffer, creates that id set at the root and resets per-event fields
 * at each event. endElement converts the trimmed text of the closing field and, at a closing
 * event, stores the event and records its id. The id set lives from the calendar start to its end,
 * so that element must open before any event is stored. Nothing is written when the adapter is
 * null.
 */
package com.privibex.vaporroom.app.handlers;

import com.privibex.vaporroom.app.AppController;
import com.privibex.vaporroom.app.data.EventDbAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class EventHandler extends DefaultHandler {

    private static final String ROOT_ELEMENT = "calendar";

    private static final String ITEM_ELEMENT = "event";

    private static final String HEADLINE_ELEMENT = "headline";

    private static final String LINK_ELEMENT = "link";

    private static final String TEXT_ELEMENT = "text";

    private static final String DATE_ELEMENT = "date";

    private static final String UPDATED_AT_ELEMENT = "xmlMade";

    private static final String ID_ELEMENT = "id";


    private static final String ALL_DAY_ELEMENT = "all_day";
    /**
     * True at each event start; a bad link, date, update time or id turns it false, and the event
     * is then neither stored nor added to the set.
     */
    private boolean noErrors = false;
    private EventDbAdapter mAdapter;
    private String mBuffer = null;
    private String mHeadline = null;
    private URL mLink = null;
    private String mText = null;
    private Date mDate = null;
    private Date mUpdatedAt = null;
    private long mId = -1;
    /**
     * Feed ids of events stored in this parse; being a HashSet, repeated ids are kept once.
     */
    private HashSet<Long> idList = null;

    private boolean mIsAllDay;

    // ===========================================================
    // Constructors
    // ===========================================================

    public EventHandler(EventDbAdapter adapter) {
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
            noErrors = true;
            mHeadline = null;
            mLink = null;
            mText = null;
            mDate = null;
            mId = -1;
            // Reset to false because the presence of an all_day element, not its content, is what
            // sets it.
            mIsAllDay = false;
            mUpdatedAt = null;
        }
        if (localName.equals(ROOT_ELEMENT)) {
            idList = new HashSet<Long>();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        String trimmed = mBuffer.trim();
        if (localName.equals(HEADLINE_ELEMENT)) {
            mHeadline = trimmed;
        }
        if (localName.equals(LINK_ELEMENT)) {
            // An empty link is valid and stored as null; only non-empty text that fails to parse
            // fails the event.
            if (trimmed.length() == 0) {
                mLink = null;
            } else {
                try {
                    mLink = new URL(trimmed);
                } catch (MalformedURLException error) {
                    noErrors = false;
                }
            }
        }
        if (localName.equals(TEXT_ELEMENT)) {
            mText = trimmed;
        }
        if (localName.equals(DATE_ELEMENT)) {
            mDate = AppController.ParseDate(trimmed);
            if (mDate == null)
                noErrors = false;
        }
        if (localName.equals(UPDATED_AT_ELEMENT)) {
            mUpdatedAt = AppController.ParseDate(trimmed);
            if (mUpdatedAt == null)
                noErrors = false;
        }
        if (localName.equals(ID_ELEMENT)) {
            try
            {
                mId = Long.parseLong(trimmed);
            }
            catch (NumberFormatException e)
            {
                noErrors = false;
            }
        }
        // Any all_day element counts, whatever its text: <all_day>0</all_day> still marks the
        // event as all-day.
        if (localName.equals(ALL_DAY_ELEMENT)) {
            mIsAllDay = true;
        }
        if (mAdapter != null) {
            if (localName.equals(ITEM_ELEMENT)) {
                if (noErrors) {
                    long id = mAdapter.createOrUpdateEvent(mHeadline, mText, mLink, mId, mDate,
                            mIsAllDay, mUpdatedAt);
                    // Records the feed id, not the id returned by the adapter; an event with no id
                    // element adds -1.
                    idList.add(mId);
                    System.out.println("Id: " + id);

                }
            }
            if (localName.equals(ROOT_ELEMENT)) {
                // Runs after every event has been handled, passing the set built above; events
                // that failed validation are absent from it.
                mAdapter.deleteNotInList(idList);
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

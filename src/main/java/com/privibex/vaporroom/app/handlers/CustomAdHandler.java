/*
 * Parses an ad feed with SAX and, for each ad_item whose image URLs all parse, downloads two
 * images over HTTP and hands the owner a state-dependent drawable plus the click link.
 * startElement clears the text buffer and, on an ad_item, resets the collected URLs. characters
 * appends text, and endElement turns link, image and image_pressed text into URLs, calling
 * displayAd on the closing ad_item. displayAd runs fetchDrawable twice through the shared HTTP
 * client, so downloads happen synchronously inside parsing. endDocument shuts that client down, so
 * the handler serves one parse and no fetch may follow the end of the document.
 */
package com.privibex.vaporroom.app.handlers;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import com.privibex.vaporroom.app.IAdDisplay;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CustomAdHandler extends DefaultHandler {
    private static final String ITEM_ELEMENT = "ad_item";
    private static final String KEY_LINK = "link";
    private static final String KEY_IMAGE = "image";
    private static final String KEY_PRESSED = "image_pressed";

    /**
     * Set true at each ad_item start and set false by any malformed URL; an ad is shown only while
     * it stays true.
     */
    private boolean noErrors = false;
    private IAdDisplay owner;
    private String mBuffer = null;
    private URL mLink = null;
    private URL mImage = null;
    private URL mPressed = null;
    /**
     * One client is shared by every fetch made during a parse and is shut down in endDocument.
     */
    private DefaultHttpClient mHttpClient = new DefaultHttpClient();

    // ===========================================================
    // Constructors
    // ===========================================================
    public CustomAdHandler(IAdDisplay owner) {
        super();
        this.owner = owner;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void startDocument() throws SAXException {

    }

    @Override
    public void endDocument() throws SAXException {
        // By this point each ad_item has already been displayed, because displayAd fetched its
        // images inside endElement.
        mHttpClient.getConnectionManager().shutdown();
    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        // Every element start clears the buffer, so at an element's end it holds only the text
        // written since the most recent start tag, which for a leaf element is its full text.
        mBuffer = "";
        if (localName.equals(ITEM_ELEMENT)) {
            noErrors = true;
            mLink = null;
            mImage = null;
            mPressed = null;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // The text is used untrimmed. An empty link fails because new URL("") throws for lack of a
        // protocol, and that marks the whole item as failed, the same as for the two image
        // elements below.
        if (localName.equals(KEY_LINK)) {
            try {
                mLink = new URL(mBuffer);
            } catch (MalformedURLException e) {
                noErrors = false;
            }
        }
        if (localName.equals(KEY_IMAGE)) {
            try {
                mImage = new URL(mBuffer);
            } catch (MalformedURLException e) {
                noErrors = false;
            }
        }
        if (localName.equals(KEY_PRESSED)) {
            try {
                mPressed = new URL(mBuffer);
            } catch (MalformedURLException e) {
                noErrors = false;
            }
        }
        if (localName.equals(ITEM_ELEMENT)) {
            // The link is not required: an item with only image and image_pressed is shown with a
            // null link, while a missing image of either kind skips it.
            if (noErrors && mImage != null && mPressed != null) {
                this.displayAd(mLink, mImage, mPressed);
                System.out.println("Showin ad!");
            }
        }
    }

    private InputStream fetch(String url) throws MalformedURLException,
            IOException {
        HttpGet request = new HttpGet(url);
        HttpResponse response = mHttpClient.execute(request);
        // Returns the response body stream without looking at the status code; the caller is
        // responsible for closing it.
        return response.getEntity().getContent();
    }

    /**
     * Returns null when the URL is bad, the request throws an IOException or the bytes don't
     * decode to a drawable; these failures are logged instead of thrown.
     */
    public Drawable fetchDrawable(String urlString) {
        Log.d(getClass().getSimpleName(), "image url:" + urlString);
        Drawable drawable = null;
        // The try-with-resources block closes the stream after decoding, including when decoding
        // yields null.
        try (InputStream is = fetch(urlString)) {
            drawable = Drawable.createFromStream(is, "src");
            if (drawable != null)
                Log.d(getClass().getSimpleName(), "got a thumbnail drawable: " + drawable.getBounds()
                        + ", " + drawable.getIntrinsicHeight() + "," + drawable.getIntrinsicWidth()
                        + ", " + drawable.getMinimumHeight() + "," + drawable.getMinimumWidth());

        } catch (MalformedURLException e) {
            Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "fetchDrawable failed", e);
        }
        return drawable;
    }

    private void displayAd(URL link, URL image, URL image_pressed) {
        // Both downloads run before the check, so nothing reaches the owner unless both images
        // decode.
        Drawable pressed = fetchDrawable(image_pressed.toString());
        Drawable unpressed = fetchDrawable(image.toString());
        if (pressed == null || unpressed == null)
            return;

        // Pressed image whenever focused or pressed, normal image otherwise
        StateListDrawable selector = new StateListDrawable();
        // StateListDrawable picks the first entry whose state set matches, so these three rows
        // send every focused or pressed state to the pressed image before the row below is tried.
        selector.addState(new int[]{android.R.attr.state_focused, -android.R.attr.state_pressed}, pressed);
        selector.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_pressed}, pressed);
        selector.addState(new int[]{-android.R.attr.state_focused, android.R.attr.state_pressed}, pressed);

        // Matches any state that is not checked, so an unfocused, unpressed view shows the normal
        // image.
        selector.addState(new int[]{-android.R.attr.state_checked}, unpressed);

        owner.DisplayAd(link, selector);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may split one element's text across several calls, so pieces are appended instead of
        // assigned.
        mBuffer += new String(ch, start, length);
    }


}

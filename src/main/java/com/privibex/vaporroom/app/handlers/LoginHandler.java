/*
 * Parses a login response with SAX and asks the owner to show an email dialog when the response
 * calls for it. Text from characters collects in a buffer that is cleared at each element start.
 * endElement reads that buffer for the success and ask_for_email elements, and the closing
 * response element checks both flags. Only when both held the text true inside the same response
 * is showEmailDialog called on the owner.
 */
package com.privibex.vaporroom.app.handlers;

import com.privibex.vaporroom.app.IRegisterUser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LoginHandler extends DefaultHandler {
    private static final String ITEM_ELEMENT = "response";

    private static final String SUCCESS_ELEMENT = "success";

    private static final String EMAIL_ELEMENT = "ask_for_email";


    /**
     * Text of the current element; characters may arrive in several calls for one element, so the
     * pieces are appended here.
     */
    private String mBuffer = null;
    private boolean mDidLogin =false;
    private boolean mShouldAskEmail = false;
    private IRegisterUser owner;


    // ===========================================================
    // Constructors
    // ===========================================================

    public LoginHandler(IRegisterUser owner) {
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

    }

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes atts) throws SAXException {
        mBuffer = "";
        // Each response starts with both flags false, so results from an earlier response in the
        // same parse do not carry over.
        if (localName.equals(ITEM_ELEMENT)) {
            mDidLogin =false;
            mShouldAskEmail = false;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {

        if (localName.equals(SUCCESS_ELEMENT)) {
            String trimmed = mBuffer.trim();
            // Exact, case-sensitive match after trimming: " true " counts, while "TRUE" or "1"
            // leave the flag false.
            if (trimmed.equals("true"))
                mDidLogin = true;
        }
        if (localName.equals(EMAIL_ELEMENT)) {
            String trimmed = mBuffer.trim();
            if (trimmed.equals("true"))
                mShouldAskEmail = true;
        }
        if (localName.equals(ITEM_ELEMENT)) {
                if (mDidLogin && mShouldAskEmail)
                {
                    owner.showEmailDialog();

                }

        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        mBuffer += new String(ch, start, length);
    }

}

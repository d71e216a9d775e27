/*
 * A SAX handler that gathers each RSS item's fields as their elements close, then stores the item
 * through the adapter when its closing item tag arrives. Character data builds up in a buffer that
 * every start tag clears. An item is stored only if its link and date parsed. The guid set is
 * created when the rss element opens, filled as items are stored, and given to the adapter when
 * rss closes.
 */
package com.privibex.vaporroom.app.handlers;

import com.privibex.vaporroom.app.AppController;
import com.privibex.vaporroom.app.data.ArticleDbAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class helps to parse an RSS feed. Given the string representing an xml RSS feed,
 * a parser can use this handler to store the contents of the feed locally. Items that
 * fail to parse are skipped.
 */
public class RssHandler extends DefaultHandler {

	private static final String ROOT_ELEMENT = "rss";
	private static final String ITEM_ELEMENT = "item";
	private static final String TITLE_ELEMENT = "title";
	private static final String LINK_ELEMENT = "link";
	private static final String DESCRIPTION_ELEMENT = "description";
	private static final String PUBLISH_DATE_ELEMENT = "pubDate";
	private static final String GUID_ELEMENT = "guid";
	
	/**
	 * Set true at each item start and cleared by a malformed link or an unparseable pubDate.
	 */
	private boolean noErrors = false;
	
	
	private String mBuffer = null;
	private String mTitle = null;
	private URL mLink = null;
	private String mDescription = null;
	private Date mDate = null;
	private String mGuid = null;	/* It is assumed that guid is a GUID */
	
	/**
	 * Guids of stored items only; an item rejected for a bad date never gets in.
	 */
	private HashSet<String> idList = null;
	
	
	
	
	private ArticleDbAdapter mAdapter = null;
	
	
	
	public RssHandler(ArticleDbAdapter adapter) {
		mAdapter = adapter;
	}
	
	
	@Override
	public void startDocument() throws SAXException {}
	
	
	@Override
	public void endDocument() throws SAXException {}
	

	
	
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		
		// Clearing here means that, at endElement, the buffer holds only text read since the most
		// recent start tag.
		mBuffer = "";
		if (localName.equals(ITEM_ELEMENT)) {
			noErrors = true;

			mTitle = null;
			mLink = null;
			mDescription = null;
			mDate = null;
			mGuid = null;
		}
		
		if (localName.equals(ROOT_ELEMENT)){
			idList = new HashSet<String>();
		}

	}

	
	
	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {


		
		
		String buffer = mBuffer.trim();
		
		if (localName.equals(TITLE_ELEMENT)) {
			mTitle = buffer ;
		}

		if (localName.equals(LINK_ELEMENT)) {
			try {
				mLink = new URL(buffer);
			} catch (MalformedURLException e) {
				noErrors = false;
			}
		}
		
		if (localName.equals(DESCRIPTION_ELEMENT)) {
			mDescription = buffer ;
		}
		
		if (localName.equals(PUBLISH_DATE_ELEMENT)) {
			mDate = AppController.ParseDate(buffer);
			
			if(mDate == null)
				noErrors = false;

		}
		
		if (localName.equals(GUID_ELEMENT)) {
			mGuid = buffer;
		}
		

		
		// With no adapter, fields are still parsed, but nothing is stored and no guid list is
		// passed on.
		if(mAdapter==null){
			return;
		}
		
		
		if (localName.equals(ITEM_ELEMENT)) {
			
			if(noErrors){	/* Only store items whose fields all parsed */
				long retId = mAdapter.createOrUpdateArticle(mTitle, mDescription, mLink, mDate, mGuid);
				idList.add(mGuid);
				System.out.println("Id: " + retId);
			}
		}
		
		if (localName.equals(ROOT_ELEMENT)) {
			// Passes the guids of every item stored during this parse to the adapter.
			mAdapter.deleteNotInList(idList);
		}
		
	}

	
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// The parser may split one element's text across several calls, so the pieces are joined
		// together.
		mBuffer += new String(ch, start, length);
	}
}

/*
 * Holds one menu product, filled from the current row of a database cursor by setData, and writes
 * it into a ProductHolder for display. bindView strips tags and decodes a few HTML entities in the
 * text, then starts a thumbnail fetch when an image URL is present. Equality and the hash both
 * depend on the key alone, and a key that is not positive makes the product equal only to itself.
 */
package com.privibex.vaporroom.app;

import android.database.Cursor;

import java.net.MalformedURLException;
import java.net.URL;

public class Product {
	/**
	 * These defaults remain until setData overwrites them.
	 */
	private String name = "Default";
	private String text = "foo";
	private String price = "$10";
	private int order = 50;
	private int drawable = R.drawable.empty;
	private String image_url = null;
	private String category = null;
	private int version = 1;
	private long key = 0;
	private String image_file = null;
	
	/**
	 * Reads the cursor's current row, so the cursor must already be positioned; a missing column
	 * makes getColumnIndexOrThrow throw IllegalArgumentException.
	 */
	public void setData(Cursor c) {
		this.name = c.getString(c.getColumnIndexOrThrow("name"));
		this.text = c.getString(c.getColumnIndexOrThrow("text"));
		this.category = c.getString(c.getColumnIndexOrThrow("category"));
		this.price = c.getString(c.getColumnIndexOrThrow("price"));
		this.order = c.getInt(c.getColumnIndexOrThrow("sortorder"));
		this.image_url = c.getString(c.getColumnIndexOrThrow("thumbnail_url"));
		this.image_file = c.getString(c.getColumnIndexOrThrow("thumbnail_file"));
		this.key = c.getLong(c.getColumnIndexOrThrow("key"));
		this.version = c.getInt(c.getColumnIndexOrThrow("version"));
	}
	
	public void bindView(ProductHolder holder) {
        holder.setTitle(getName());
        String tmp = getText();
        // The non-greedy pattern removes each tag, so "<b>Mint</b> " becomes "Mint". Entities are
        // decoded after tags are removed, so "&lt;b&gt;" ends up as the text "<b>".
        tmp = tmp.replaceAll("\\<.*?>","").trim();
        tmp = tmp.replaceAll("&lt;", "<");
        tmp = tmp.replaceAll("&gt;", ">");
        tmp = tmp.replaceAll("&quot;", "\"");
        // &amp; is decoded after the other entities, so "&amp;lt;" becomes "&lt;", not "<".
        tmp = tmp.replaceAll("&amp;", "&");
        tmp = tmp.replaceAll("&rsquo;", "'");
        holder.setText(tmp);
        holder.setPrice(getPrice());
        // Cleared first so that a reused holder never shows the previous product's image.
        holder.clearImage();
        if (this.getImage_url() != null) {
        	try {
        		ImageData data = new ImageData(this.getKey(), MenuActivity.FILE_THUMBNAIL, this.getVersion(), new URL(this.getImage_url()), this.getImage_file());
				holder.fetchImage(data);
			} catch (MalformedURLException e) {
				// no thumbnail: the row keeps its cleared image
			}
        }
	}
	
	public String getCategory() {
		return this.category;
	}
	
	public String getImage_file() {
		return this.image_file;
	}
	
	public long getKey() {
		return this.key;
	}
	
	public int getVersion() {
		return this.version;
	}
	
	public String getText() {
		return this.text;
	}
	
	public String getPrice() {
		return this.price;
	}
	
	public String getName() {
		return this.name;
	}
	
	public int getOrder() {
		return this.order;
	}
	
	public int getDrawable() {
		return this.drawable;
	}
	
	public String getImage_url() {
		return this.image_url;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Product))
			return false;
		Product other = (Product) obj;
		// A default or unsaved key of 0 makes two different products unequal even though their
		// keys match.
		if (this.key <= 0) return false;
		if (other.getKey() <= 0) return false;
		return this.key == other.getKey();
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit key to 32 bits, as Long.hashCode does; for key 5 this gives 5.
		return (int) (this.key ^ (this.key >>> 32));
	}
}

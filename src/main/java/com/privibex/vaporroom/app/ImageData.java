/*
 * Holds one image record: an id and name that identify it, a version, a source URL, and the name
 * of a local file copy once one exists. ImageFetcher reads these fields to look up its cache and
 * to decide whether a newer version replaces a cached image. It also sets or clears the file name
 * as it loads. Equality and hashing use only id, name and URL, so version, file and the no-cache
 * flag don't affect comparisons.
 */
package com.privibex.vaporroom.app;

import java.net.URL;

public class ImageData {
	private long recordId;
	private String imageName;
	private URL imageURL;
	private String imageFile;
	private int version;
	private boolean doNotCache;
	
	public ImageData(final long id, final String name, final int version, final URL url) {
		recordId = id;
		imageName = name;
		imageURL = url;
		imageFile = null;
		this.version = version;
		doNotCache = false;
	}
	
	public ImageData(final long id, final String name, final int version, final URL url, final String file) {
		recordId = id;
		imageName = name;
		imageURL = url;
		imageFile = file;
		this.version = version;
		doNotCache = false;
	}
	
	/**
	 * Makes ImageFetcher skip its in-memory maps for this record; it returns this so the call can
	 * be chained onto the constructor.
	 */
	public ImageData doNotCache() {
		doNotCache = true;
		return this;
	}
	
	public boolean getDoNotCache() { return doNotCache; }
	
	public int getVersion() { return version; }
	
	public String getImageFile() {
		return imageFile;
	}

	/**
	 * Besides the no-cache flag, this is the only field that changes after construction.
	 * ImageFetcher sets it once a download is written to disk and nulls it when the file can't be
	 * read.
	 */
	public void setImageFile(String imageFile) {
		this.imageFile = imageFile;
	}

	public long getRecordId() {
		return recordId;
	}

	public String getImageName() {
		return imageName;
	}

	public URL getImageURL() {
		return imageURL;
	}
	
	@Override
	public boolean equals(Object that) {
	    if (this == that) return true;
	    if (!(that instanceof ImageData)) return false;
	    ImageData other = (ImageData)that;
	    // Both objects need a non-null name and URL, otherwise this throws NullPointerException.
	    return recordId == other.recordId && imageName.equals(other.imageName) && imageURL.equals(other.imageURL);
	}
	
	@Override
	public int hashCode() {
	    int hash = 17;
	    // The cast keeps only the low 32 bits of recordId, so ids that differ only in their upper
	    // bits hash alike; equals still tells them apart.
	    hash = hash * 23 + (int) recordId;
	    hash = hash * 23 + imageName.hashCode();
	    hash = hash * 23 + imageURL.hashCode();
	    return hash;
	}
}

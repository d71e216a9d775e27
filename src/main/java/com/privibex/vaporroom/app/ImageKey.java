/*
 * Identifies a cached image by record id and name only. ImageFetcher's maps therefore keep one
 * entry per image whatever its URL or version, and a new version replaces the old one under the
 * same key. The name must be non-null for equals and hashCode.
 */
package com.privibex.vaporroom.app;

public class ImageKey {
	private long recordId;
	private String imageName;

	public ImageKey(final long id, final String name) {
		recordId = id;
		imageName = name;
	}
	
	@Override
	public String toString() {
		return imageName + " - " + recordId;
	}
	
	@Override
	public boolean equals(Object that) {
	    if (this == that) return true;
	    if (!(that instanceof ImageKey)) return false;
	    ImageKey other = (ImageKey)that;
	    return recordId == other.recordId && imageName.equals(other.imageName);
	}
	
	@Override
	public int hashCode() {
	    int hash = 17;
	    hash = hash * 23 + (int) recordId;
	    hash = hash * 23 + imageName.hashCode();
	    return hash;
	}
}

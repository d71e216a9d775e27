/*
 * Holds the settings for one image slot: a view id, an image name and four column names (url,
 * file, id, version). The values are set once in the constructor and are only read through
 * getters.
 */
package com.privibex.vaporroom.app;

public class ImageField {
	private int imageViewId;
	private String imageName;
	private String urlColumnName;
	private String fileColumnName;
	private String idColumnName;
	private String versionColumnName;

	/**
	 * Arguments are stored as given, with no null or empty check, so callers get back exactly what
	 * they passed.
	 */
	public ImageField(int imageViewId, String imageName, String urlColumn, String fileColumn, String idColumn, final String versionColumn) {
		this.imageViewId = imageViewId;
		this.imageName = imageName;
		this.urlColumnName = urlColumn;
		this.fileColumnName = fileColumn;
		this.idColumnName = idColumn;
		this.versionColumnName = versionColumn;
	}

	public String getVersionColumn() { return versionColumnName; }
	public String getIdColumnName() { return idColumnName; }
	public int getImageViewId() { return imageViewId; }
	public String getImageName() { return imageName; }
	public String getUrlColumnName() { return urlColumnName; }
	public String getFileColumnName() { return fileColumnName; }
}

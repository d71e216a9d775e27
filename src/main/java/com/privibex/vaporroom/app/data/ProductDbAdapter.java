package com.privibex.vaporroom.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.privibex.vaporroom.app.AppController;

import java.net.URL;
import java.util.Date;
import java.util.HashSet;

/**
 * Database Adapter for products table
 */
public class ProductDbAdapter {

	// Public Keys
	/**Key value for storing the row Id of entries */
	public static final String KEY_ROWID = "_id";
	/**Key value for storing the key of entries */
	public static final String KEY_KEY = "key";
	/**Key value for storing the category column of entries */
	public static final String KEY_CATEGORY = "category";
	/**Key value for storing the name of entries */
	public static final String KEY_NAME = "name";
	/**Key value for storing the text of entries */
	public static final String KEY_TEXT = "text";
	/**Key value for storing the price of entries */
	public static final String KEY_PRICE = "price";
	/**Key value for storing the long price of entries */
	public static final String KEY_LONG_PRICE = "long_price";
	/**Key value for storing the sort order of entries */
	public static final String KEY_ORDER = "sortorder";
	/**Key value for storing the version column of entries */
	public static final String KEY_VERSION = "version";
	/**Key value for storing the date of entry value in epoch milliseconds */
	public static final String KEY_DATE = "updated_at";
	/**Key value for storing the image thumbnail filename */
	public static final String KEY_THUMB_FILE = "thumbnail_file";
	/**Key value for storing the image thumbnail url */
	public static final String KEY_THUMB_URL = "thumbnail_url";
	/**Key value for storing the full image filename */
	public static final String KEY_IMG_FILE = "image_file";
	/**Key value for storing the full image url */
	public static final String KEY_IMG_URL = "image_url";
	/**Key value for storing the dispensary id of entries*/
	public static final String KEY_DISPENSARY_ID = "dispensary_id";

	// Private Vars
	/**The debug tag for this class */
	private static final String TAG = "ProductDbAdapter";
	/**The table name */
	private static final String DATABASE_TABLE = "products";

	/*Activity or Service context*/
	private Context mCtx = null;
	/**Database helper for keeping database creation/management out of this class */
	private DatabaseHelper mDbHelper;
	/**Writeable database */
	private SQLiteDatabase mDb;

	/**
	 * A public constructor
	 * @param ctx	the application context
	 */
	public ProductDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open writeable database
	 *
	 * @return The database adapter object
	 * @throws SQLException If writeable database is unable to open
	 */
	public synchronized ProductDbAdapter open() throws SQLException {
		// Each call builds a new helper and writable handle. Every other method uses mDb, so
		// open() must come before any of them.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Close writeable database
	 */
	public synchronized void close() {
		// After close() both fields are null. Any method called before the next open() throws
		// NullPointerException, and so does a second close().
		mDb.close();
		mDb = null;
		mDbHelper.close();
		mDbHelper = null;
	}

	/**
	 * Create a product, or update it if a newer version is given
	 *
	 * @param key		the unique identifying KEY_KEY for this category, name pair
	 * @param category	the category
	 * @param name		the KEY_NAME of the product
	 * @param text		the KEY_TEXT of the product
	 * @param price	    the price of the product
	 * @param longPrice the longer price description
	 * @param order		the order within the category
	 * @param date		the date of last update
	 * @param thumbUrl	the url of the image thumbnail
	 * @param imgUrl	the url of the full image
	 * @return row id of the product or -1 if could not be inserted
	 */
	public synchronized long createOrUpdateProduct(long key, String category, String name, String text,
												   String price, String longPrice, long order, Date date,
												   URL thumbUrl, URL imgUrl) {

		long newId;     // The returned id of the entry

		// See if a product with the given KEY_KEY already exists
		Cursor c = fetchProductByUID(key);
		if (c.getCount() == 1) {

			// Only one product found with the given KEY_KEY
			newId = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
			// KEY_DATE holds epoch milliseconds, as written by date.getTime(). Only a strictly
			// later date causes an update; an equal or older date leaves the row as it is.
			Date dbDate = new Date(c.getLong(c.getColumnIndexOrThrow(KEY_DATE)));

			// Check the date of the product in relation to the stored one
			if (date.after(dbDate)) {

				// The KEY_DATE of the item is more recent, update the product
				int dbVersion = c.getInt(c.getColumnIndexOrThrow(KEY_VERSION));
				Log.w(TAG, "Updating product with key: " + key);

				// Update the product
				c.deactivate();
				// The cursor is closed before updateProduct, which runs its own lookup by the same
				// key.
				c.close();
				// The stored version is bumped, e.g. 3 becomes 4. Passing null for both file names
				// clears the file columns, and deleteOldImage removes any image files already
				// stored for this key.
				updateProduct(newId, dbVersion + 1, key, category, name, text, price, longPrice, 
						order, date, thumbUrl, imgUrl, null, null);

			} else {

				// The KEY_DATE of the item is not newer and KEY_KEY matches
				Log.w(TAG, "Product with key: " + key + " is not new, doing nothing.");
				c.deactivate();
				c.close();
			}

		} else if (c.getCount() > 1) {

			// Too many of the same product. Just replace them all
			Log.w(TAG, "Too many products, cleaning up");
			// Every duplicate row is removed with its image files. A single fresh row with version
			// 1 then takes their place.
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				deleteProduct(c.getLong(c.getColumnIndexOrThrow(KEY_ROWID)));
				c.moveToNext();
			}
			c.deactivate();
			c.close();
			newId = createProduct(key, category, name, text, price, longPrice, order,
					date, thumbUrl, imgUrl, null, null);

		} else {

			// No product with the given KEY_KEY found, just insert this product
			c.deactivate();
			c.close();
			// A new row starts at version 1 with no local files.
			Log.w(TAG, "Creating product with key: " + key);
			newId = createProduct(key, category, name, text, price, longPrice, order,
					date, thumbUrl, imgUrl, null, null);

		}
		// On the update and "not newer" paths this is the existing row id, whatever the update
		// returned. -1 can only come from a failed insert.
		return newId;

	}

	/**
	 * Create a product
	 *
	 * @param key		the unique identifying KEY_KEY for this category, name pair
	 * @param category	the category
	 * @param name		the KEY_NAME of the product
	 * @param text		the KEY_TEXT of the product
	 * @param price	    the price of the product
	 * @param longPrice the longer price description
	 * @param order		the order within the category
	 * @param date		the date of last update
	 * @param thumbUrl	the url of the image thumbnail
	 * @param imgUrl	the url of the full image
	 * @param thumbFile	the local file path of the thumbnail
	 * @param imgFile	the local file path of the full image
	 * @return row id of the inserted product or -1 if could not be inserted
	 */
	public synchronized long createProduct(long key, String category, String name, String text,
										   String price, String longPrice, long order, Date date, URL thumbUrl,
										   URL imgUrl, String thumbFile, String imgFile) {

		// Put common vars into local scope
		AppController app = (AppController)mCtx.getApplicationContext();

		// Create row
		ContentValues initialValues = new ContentValues();
		// The same set of columns is written by updateProduct. A new column needs adding in both
		// places.
		initialValues.put(KEY_KEY, key);
		initialValues.put(KEY_CATEGORY, category);
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_TEXT, text);
		initialValues.put(KEY_PRICE, price);
		initialValues.put(KEY_LONG_PRICE, longPrice);
		initialValues.put(KEY_ORDER, order);
		initialValues.put(KEY_DATE, date.getTime());
		// The URL is stored as its string form; a null URL stays SQL NULL.
		initialValues.put(
				KEY_THUMB_URL, (thumbUrl == null) ? null : thumbUrl.toString());
		initialValues.put(
				KEY_IMG_URL, (imgUrl == null) ? null : imgUrl.toString());
		initialValues.put(KEY_THUMB_FILE, thumbFile);
		initialValues.put(KEY_IMG_FILE, imgFile);
		initialValues.put(KEY_VERSION, 1);
		// The dispensary is whichever profile is selected at insert time, not a parameter.
		// fetchAllProducts, deleteAll and deleteNotInList filter on this value.
		initialValues.put(KEY_DISPENSARY_ID, app.getData().getSelectedProfileId());

		// Insert and return
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete a particular product item
	 *
	 * @param rowId the row id of the product to delete
	 * @return true if item is actually deleted, false otherwise
	 */
	public synchronized boolean deleteProduct(long rowId) {

		// Need to delete images from file system
		Cursor mCursor = mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_KEY,
				KEY_THUMB_FILE, KEY_IMG_FILE}, KEY_ROWID + "=?", new String[]{Long.toString(rowId)},
				null, null, null);
		if (mCursor != null) {
			// Everything is by unique rowID so only one cursor
			mCursor.moveToFirst();
		}

		// If no row has this id, no files are touched, the delete affects 0 rows and the method
		// returns false.
		if (mCursor.getCount() > 0) {
			// Image files go before the row, because once the row is deleted their names are lost.
			deleteOldImage(mCursor, KEY_THUMB_FILE, null);
			deleteOldImage(mCursor, KEY_IMG_FILE, null);
		}
		mCursor.deactivate();
		mCursor.close();

		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[]{Long.toString(rowId)}) > 0;
	}

	/**
	 * Deletes a particular product item using its KEY_KEY
	 *
	 * @param key the KEY_KEY of the product to delete
	 * @return true if item is actually deleted, false otherwise
	 */
	public synchronized boolean deleteProductByKey(long key) {

		// Need to delete images from file system
		Cursor mCursor = mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_KEY,
						KEY_THUMB_FILE, KEY_IMG_FILE}, KEY_KEY + "=?", new String[]{Long.toString(key)},
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		// Only the first matching row's files are removed here. The delete below removes every row
		// with this key.
		if (mCursor.getCount() > 0) {
			deleteOldImage(mCursor, KEY_THUMB_FILE, null);
			deleteOldImage(mCursor, KEY_IMG_FILE, null);
		}
		mCursor.deactivate();
		mCursor.close();

		// Returns true if at least one row with this key was deleted.
		return mDb.delete(DATABASE_TABLE, KEY_KEY + "=?", new String[]{Long.toString(key)}) > 0;
	}

	/**
	 * Delete all products from the database of the selected dispensary
	 *
	 * @return The number of rows affected
	 */
	public synchronized int deleteAll() {
		AppController app = (AppController)mCtx.getApplicationContext();

		// Need to delete images from file system
		Cursor mCursor = mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_KEY,
				KEY_THUMB_FILE, KEY_IMG_FILE, KEY_DISPENSARY_ID}, KEY_DISPENSARY_ID + " = ?",
				new String[]{Long.toString(app.getData().getSelectedProfileId())},
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		// For an empty result isAfterLast() is true at once, so the loop is skipped.
		while (!mCursor.isAfterLast()) {
			deleteOldImage(mCursor, KEY_THUMB_FILE, null);
			deleteOldImage(mCursor, KEY_IMG_FILE, null);
			mCursor.moveToNext();
		}
		mCursor.deactivate();
		mCursor.close();

		// Only rows of the currently selected dispensary are deleted. The return value is the
		// number of rows removed.
		return mDb.delete(DATABASE_TABLE, KEY_DISPENSARY_ID + " = ?",
				new String[]{Long.toString(app.getData().getSelectedProfileId())});
	}

	/**
	 * Delete all products from the database that are not in the given list and the profile Id
	 * is that of the selected dispensary.
	 *
	 * @param idList The list of KEY_KEYs to exclude
	 * @return The number of rows affected
	 */
	public synchronized int deleteNotInList(HashSet<Long> idList) {
		// This counts keys, not rows. Two rows sharing a key that is missing from idList give 1:
		// the first call deletes both rows, the second finds none and returns false.
		int deleteCount = 0;
		AppController app = (AppController)mCtx.getApplicationContext();

		// Need to delete images from file system
		Cursor mCursor = mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_KEY,
				KEY_THUMB_FILE, KEY_IMG_FILE, KEY_DISPENSARY_ID}, KEY_DISPENSARY_ID + " = ?",
				new String[]{Long.toString(app.getData().getSelectedProfileId())},
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		// For each product in the list
		while (!mCursor.isAfterLast()) {

			// Pull out the KEY_KEY and check to see if it exists in the idList
			long key = mCursor.getLong(mCursor.getColumnIndexOrThrow(KEY_KEY));
			// An empty idList removes every product of the selected dispensary.
			if (!idList.contains(key)) {

				// If it does NOT exist, delete it
				if (deleteProductByKey(key)) deleteCount++;
			}

			// On to next item
			mCursor.moveToNext();
		}
		mCursor.deactivate();
		mCursor.close();
		return deleteCount;
	}

	/**
	 * Return a Cursor over the list of all products in the database of the selected dispensary
	 *
	 * @return Cursor over all products
	 */
	public synchronized Cursor fetchAllProducts() {
		AppController app = (AppController)mCtx.getApplicationContext();
		// Sorted by KEY_ORDER ascending. The caller owns the returned cursor and must close it.
		return mDb.query(DATABASE_TABLE, new String[]{KEY_ROWID, KEY_KEY,
						KEY_CATEGORY, KEY_NAME, KEY_TEXT, KEY_PRICE, KEY_LONG_PRICE, KEY_ORDER, KEY_VERSION, KEY_DATE,
						KEY_THUMB_FILE, KEY_THUMB_URL, KEY_IMG_FILE, KEY_IMG_URL, KEY_DISPENSARY_ID},
				KEY_DISPENSARY_ID + " = ?", new String[]{Long.toString(app.getData().getSelectedProfileId())},
				null, null, KEY_ORDER);
	}

	/**
	 * Return a Cursor positioned at the product that matches the given rowId
	 *
	 * @param rowId the row id of the product to retrieve
	 * @return Cursor positioned to matching product, if found
	 * @throws SQLException If product could not be found/retrieved
	 */
	public synchronized Cursor fetchProduct(long rowId) throws SQLException {

		// A DISTINCT query by row id. If nothing matches, an empty cursor comes back (getCount()
		// == 0) rather than an exception. The caller must close it.
		Cursor mCursor = mDb.query(true, DATABASE_TABLE,
				new String[]{
						KEY_ROWID, KEY_KEY, KEY_CATEGORY, KEY_NAME,
						KEY_TEXT, KEY_PRICE, KEY_LONG_PRICE, KEY_ORDER, KEY_VERSION,
						KEY_DATE, KEY_THUMB_FILE, KEY_THUMB_URL, KEY_IMG_FILE, KEY_IMG_URL,
						KEY_DISPENSARY_ID},
				KEY_ROWID + "=?", new String[]{Long.toString(rowId)}, null,
				null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Return a Cursor positioned at the product that matches the given UID
	 *
	 * @param key the UID to retrieve
	 * @return Cursor positioned to matching product, if found, or null on error
	 * @throws SQLException If product could not be found/retrieved
	 */
	public synchronized Cursor fetchProductByUID(long key) throws SQLException {

		Cursor mCursor = null;
		try {
			// This looks up the key across all dispensaries; there is no KEY_DISPENSARY_ID filter.
			// Callers read the first row straight away, which relies on the moveToFirst() below.
			mCursor = mDb.query(DATABASE_TABLE,
					new String[]{
							KEY_ROWID, KEY_KEY, KEY_CATEGORY, KEY_NAME,
							KEY_TEXT, KEY_PRICE, KEY_LONG_PRICE, KEY_ORDER, KEY_VERSION,
							KEY_DATE, KEY_THUMB_FILE, KEY_THUMB_URL, KEY_IMG_FILE, KEY_IMG_URL,
							KEY_DISPENSARY_ID},
					KEY_KEY + " = ?", new String[]{Long.toString(key)}, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}

		} catch (Exception e) {
			// Any query failure is swallowed, and the caller gets null instead of an exception.
			mCursor = null;
		}
		return mCursor;
	}

	/**
	 * Update a product using the passed in data
	 *
	 * @param rowId     the row id of the product to be updated
	 * @param version	the version of the product
	 * @param key 		the unique identifying KEY_KEY for this category, name pair
	 * @param category	the category of the product
	 * @param name 		the KEY_NAME to be updated
	 * @param text		the KEY_TEXT of product to be updated
	 * @param price	    the price of the product
	 * @param longPrice the longer price description
	 * @param order		the order within the category to be updated
	 * @param date		the KEY_DATE stamp of the product update
	 * @param thumbUrl  the full path of thumbnail url
	 * @param imgUrl    the full path of image url
	 * @param thumbFile the thumbnail file to be used
	 * @param imgFile	the full image file to be used
	 * @return true if the product was successfully updated, false otherwise
	 */
	public synchronized boolean updateProduct(long rowId, int version, long key,
											  String category, String name, String text, String price, String longPrice,
											  long order, Date date, URL thumbUrl, URL imgUrl,
											  String thumbFile, String imgFile) {
		// KEY_DISPENSARY_ID is not set, so the row keeps its original dispensary.
		ContentValues args = new ContentValues();
		args.put(KEY_KEY, key);
		args.put(KEY_CATEGORY, category);
		args.put(KEY_NAME, name);
		args.put(KEY_TEXT, text);
		args.put(KEY_PRICE, price);
		args.put(KEY_LONG_PRICE, longPrice);
		args.put(KEY_ORDER, order);
		args.put(KEY_DATE, date.getTime());
		args.put(
				KEY_THUMB_URL, (thumbUrl == null) ? null : thumbUrl.toString());
		args.put(
				KEY_IMG_URL, (imgUrl == null) ? null : imgUrl.toString());
		args.put(KEY_THUMB_FILE, thumbFile);
		args.put(KEY_IMG_FILE, imgFile);
		args.put(KEY_VERSION, version);

		// Delete the old images if different
		Cursor c = fetchProductByUID(key);
		// Each stored file whose name differs from the new one is deleted. A null new name deletes
		// any stored file.
		deleteOldImage(c, KEY_THUMB_FILE, thumbFile);
		deleteOldImage(c, KEY_IMG_FILE, imgFile);
		c.deactivate();
		c.close();

		// The update targets the given row id. The file cleanup above used the first row found by
		// key.
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=?", new String[]{Long.toString(rowId)}) > 0;
	}

	/**
	 * Update product image without having to pass an already found rowId
	 *
	 * @param key 		the unique identifying KEY_KEY for this category, name pair
	 * @param imgFile	the full image file to be used
	 * @return true if the product was successfully updated, false otherwise
	 */
	public synchronized boolean updateProductImage(long key, String imgFile) {

		// See if a product with the given KEY_KEY already exists
		boolean success;
		Cursor c = fetchProductByUID(key);
		// When the lookup failed or found no row, no file is deleted and nothing is written.
		if (c == null || c.getCount() == 0) {

			// Problem accessing database, or no such product: return false
			if (c != null)
				c.close();
			success = false;

		} else {

			// Delete the old image and get the current version number
			deleteOldImage(c, KEY_IMG_FILE, imgFile);
			// The version is read before the cursor is closed.
			int dbVersion = c.getInt(c.getColumnIndexOrThrow(KEY_VERSION));
			c.deactivate();
			c.close();

			// Update the version and image file
			ContentValues args = new ContentValues();
			args.put(KEY_IMG_FILE, imgFile);
			// Each image change bumps the version, e.g. 2 becomes 3.
			args.put(KEY_VERSION, dbVersion + 1);
			// Matching by key updates every row that shares it.
			success = mDb.update(DATABASE_TABLE, args, KEY_KEY + "=?", new String[]{Long.toString(key)}) > 0;

		}
		return success;
	}

	/**
	 * Update product thumbnail without having to pass an already found rowId
	 *
	 * @param key 		 the unique identifying KEY_KEY for this category, name pair
	 * @param thumbFile	 the full thumbnail file to be used
	 * @return true if the product was successfully updated, false otherwise
	 */
	public synchronized boolean updateProductThumbnail(long key, String thumbFile) {

		// See if a product with the given KEY_KEY already exists
		boolean success;
		// Same flow as updateProductImage, applied to the thumbnail column.
		Cursor c = fetchProductByUID(key);
		if (c == null || c.getCount() == 0) {

			// Problem accessing database, or no such product: return false
			if (c != null)
				c.close();
			success = false;

		} else {

			// Delete the old thumbnail and get the current version number
			deleteOldImage(c, KEY_THUMB_FILE, thumbFile);
			int dbVersion = c.getInt(c.getColumnIndexOrThrow(KEY_VERSION));
			c.deactivate();
			c.close();

			// Update the version and thumbnail file
			ContentValues args = new ContentValues();
			args.put(KEY_THUMB_FILE, thumbFile);
			args.put(KEY_VERSION, dbVersion + 1);
			success = mDb.update(DATABASE_TABLE, args, KEY_KEY + "=?", new String[]{Long.toString(key)}) > 0;

		}
		return success;
	}

	/**
	 * Deletes an old thumbnail or image file with the given colName (if it exists) and is different
	 * than the updatedFile
	 * @param c	the cursor
	 * @param colName	the column name in the cursor
	 * @param updatedFile	the updated filename
	 */
	private synchronized void deleteOldImage(Cursor c, String colName, String updatedFile) {
		// The cursor must sit on a row and must project colName. Otherwise getColumnIndexOrThrow
		// throws IllegalArgumentException.
		String oldFile = c.getString(c.getColumnIndexOrThrow(colName));
		// A null oldFile deletes nothing. An updatedFile equal to oldFile keeps the file.
		deleteOldImage(oldFile, updatedFile);
	}

	/**
	 * Deletes an old image file if it exists and is different from the updatedFile
	 * @param oldFile       the retrieved filename (maybe null)
	 * @param updatedFile   the updated filename, may be null, but may be equal to `oldFile`
	 */
	private synchronized void deleteOldImage(String oldFile, String updatedFile) {

		// If updatedFile is null OR is different than the old file
		if ((updatedFile == null || !updatedFile.equals(oldFile)) && oldFile != null) {

			// Delete old image file
			mCtx.deleteFile(oldFile);

		}
	}
}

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

public class DealDbAdapter {

    public static final String KEY_ROWID = "_id";
    public static final String KEY_HEADLINE = "headline";
    public static final String KEY_TEXT = "text";
    public static final String KEY_KEY = "key";
    public static final String KEY_VERSION = "version";
    public static final String KEY_DATE = "updated_at";
    public static final String KEY_START = "start";
    public static final String KEY_END = "end";
    public static final String KEY_THUMB_URL = "thumbnail_url";
    public static final String KEY_THUMB_FILE = "thumbnail_file";
    public static final String KEY_DISCLAIMER = "disclaimer";
    public static final String KEY_PRODUCT_ID = "product_id";
    public static final String KEY_PRODUCT_DESCRIPTION = "product_description";
    public static final String KEY_PRODUCT_PRICE = "product_price";
    public static final String KEY_PRODUCT_LONG_PRICE = "product_long_price";
    public static final String KEY_DISPENSARY_ID = "dispensary_id";
    private static final String TAG = "DealDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private static final String DATABASE_TABLE = "deals";


    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx the Context within which to work
     */
    public DealDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    /**
     * Open the deals database. If it cannot be opened, try to create a new
     * instance of the database. If it cannot be created, throw an exception to
     * signal the failure
     *
     * @return this (self reference, allowing this to be chained in an
     *         initialization call)
     * @throws SQLException if the database could be neither opened or created
     */
    public synchronized DealDbAdapter open() throws SQLException {
        // Each call creates a new helper. getWritableDatabase runs onCreate or onUpgrade when the
        // file is new or its version differs. Every open must be paired with close.
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public synchronized void close() {
    	mDb.close();
    	mDb = null;
        mDbHelper.close();
        mDbHelper = null;
        mDb = null;
    }

    
    public synchronized long createOrUpdateDeal(long key, String headline, String text, String disclaimer, Date start, Date end, URL thumbnail, Date updated_at,
    		long product_id, String product_description, String product_price, String product_long_price) {
    	Cursor c = fetchDealByKey(key);
    	long id = -1;
    	// The product fields go to AppController on every call, even when the stored deal is newer
    	// and nothing is written.
    	AppController app = ((AppController) mCtx.getApplicationContext());
    	app.setProductId(product_id);
    	app.setProductDescription(product_description);
    	app.setProductPrice(product_price);
    	app.setProductLongPrice(product_long_price);
		
    	if (c.getCount() == 1) {
    		id = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
    		// updated_at is stored as epoch milliseconds. Only a strictly later time triggers an
    		// update. With a stored value of 1000, an incoming 1000 is skipped, while an incoming
    		// 1001 rewrites the row and raises version, for example from 3 to 4.
    		final Date orig_updated_at = new Date(c.getLong(c.getColumnIndexOrThrow(KEY_DATE)));
    		//if our item is newer, update the data
    		if (updated_at.after(orig_updated_at)) {
        		Log.w(TAG, "Updating deal with key: " + key);
        		// The current thumbnail file name is read before the cursor closes and passed on.
        		// That way updateDeal keeps that file instead of deleting it, and the image stays
        		// until updateThumbnail replaces it.
        		final String origThumbFile = c.getString(c.getColumnIndexOrThrow(KEY_THUMB_FILE));
    			int version = c.getInt(c.getColumnIndexOrThrow(KEY_VERSION));
    			c.deactivate();
    			c.close();
    			updateDeal(id, version+1, key, headline, text, disclaimer, start, end, thumbnail, updated_at, 
    	    			product_id, product_description, product_price, product_long_price, origThumbFile);
    		} else {
    			Log.w(TAG, "Deal with key: " + key + " is not new, doing nothing.");
    			c.deactivate();
    			c.close();
    		}
    	} else if (c.getCount() > 1) {
    		//if there are too many deals, we might have been broken, so clear it out
    		Log.w(TAG, "Too many deals, cleaning up");
    		c.deactivate();
    		c.close();
    		// deleteAll clears the deals of every dispensary, not only the selected one, before
    		// the single fresh insert. Version restarts at 1.
    		deleteAll();
    		id = createDeal(key, headline, text, disclaimer, start, end, thumbnail, updated_at,
    				product_id, product_description, product_price, product_long_price);
    	} else {
    		c.deactivate();
    		c.close();
    		Log.w(TAG, "Creating deal with key: " + key);
    		id = createDeal(key, headline, text, disclaimer, start, end, thumbnail, updated_at,
    				product_id, product_description, product_price, product_long_price);
    	}
    	return id;
    }
    
    
    /**
     * start, end and updated_at must be non-null, while thumbnail may be null. The thumbnail file
     * column is left empty until updateThumbnail sets it. The row belongs to whichever dispensary
     * is selected at insert time. Returns the new row id, or -1 if the insert fails.
     */
    public synchronized long createDeal(long key, String headline, String text, String disclaimer, Date start, Date end,
    		URL thumbnail, Date updated_at, long product_id, String product_description, String product_price, String product_long_price) {
    	AppController app = ((AppController) mCtx.getApplicationContext());
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_KEY, key);
        initialValues.put(KEY_HEADLINE, headline);
        initialValues.put(KEY_TEXT, text);
        initialValues.put(KEY_DISCLAIMER, disclaimer);
        initialValues.put(KEY_START, start.getTime());
        initialValues.put(KEY_END, end.getTime());
        initialValues.put(KEY_DATE, updated_at.getTime());
        initialValues.put(KEY_THUMB_URL, thumbnail == null ? null : thumbnail.toString());
        initialValues.put(KEY_PRODUCT_ID, product_id);
        initialValues.put(KEY_PRODUCT_DESCRIPTION, product_description);
        initialValues.put(KEY_PRODUCT_PRICE, product_price);
        initialValues.put(KEY_PRODUCT_LONG_PRICE, product_long_price);
        initialValues.put(KEY_VERSION, 1);
        initialValues.put(KEY_DISPENSARY_ID, app.getData().getSelectedProfileId());

        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }


    /**
     * Delete the deal with the given rowId
     *
     * @param rowId id of the deal to delete
     * @return true if deleted, false otherwise
     */
    public synchronized boolean deleteDeal(long rowId) {
    	Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] {KEY_KEY, KEY_ROWID, KEY_THUMB_FILE}, KEY_ROWID + "=?", 
    			new String[] {Long.toString(rowId)}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        while (mCursor.isAfterLast() == false) {
        	// The image file is removed while the row still exists, because its name is read from
        	// that row.
        	deleteOldImage(mCursor, KEY_THUMB_FILE, null);
        	mCursor.moveToNext();
        }
        mCursor.deactivate();
        mCursor.close();
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] {Long.toString(rowId)}) > 0;
    }
    
    public synchronized int deleteAll() {
    	// every dispensary's rows go, so every dispensary's image files go too
    	Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] {KEY_KEY, KEY_ROWID, KEY_THUMB_FILE, 
    			KEY_DISPENSARY_ID}, null, null, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        while (mCursor.isAfterLast() == false) {
        	deleteOldImage(mCursor, KEY_THUMB_FILE, null);
        	mCursor.moveToNext();
        }
        mCursor.deactivate();
        mCursor.close();
        //Delete all, not just the current dispensary
    	return mDb.delete(DATABASE_TABLE, null, null);
    }

    /**
     * Return a Cursor over the deals of the selected dispensary
     *
     * @return Cursor over the deals
     */
    public synchronized Cursor fetchAllDeals() {
    	AppController app = ((AppController) mCtx.getApplicationContext());
    	return mDb.query(DATABASE_TABLE, new String[] {KEY_KEY, KEY_ROWID, KEY_HEADLINE,
                KEY_TEXT, KEY_DISCLAIMER, KEY_START, KEY_END, KEY_THUMB_URL, KEY_THUMB_FILE, KEY_DATE,
                KEY_PRODUCT_ID, KEY_PRODUCT_DESCRIPTION, KEY_VERSION, KEY_PRODUCT_PRICE, KEY_PRODUCT_LONG_PRICE, KEY_DISPENSARY_ID}, KEY_DISPENSARY_ID + " = ?", 
                new String[] {Long.toString(app.getData().getSelectedProfileId())}, null, null, null);
    }

    /**
     * Return a Cursor positioned at the deal that matches the given rowId
     *
     * @param rowId _id of the deal to return
     * @return Cursor positioned to matching deal, if found
     * @throws SQLException if the deal could not be retrieved
     */
    public synchronized Cursor fetchDeal(long rowId) throws SQLException {
        // The cursor is moved to its first row. With no match it is empty, and the caller must
        // still close it.
        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {KEY_KEY, KEY_ROWID, KEY_HEADLINE,
                KEY_TEXT, KEY_DISCLAIMER,	KEY_START, KEY_END, KEY_THUMB_URL, KEY_THUMB_FILE, KEY_DATE,
                KEY_PRODUCT_ID, KEY_PRODUCT_DESCRIPTION, KEY_VERSION, KEY_PRODUCT_PRICE, KEY_PRODUCT_LONG_PRICE}, KEY_ROWID + "=?", 
                                new String[] {Long.toString(rowId)}, null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }
    
    public synchronized int deleteAllOtherDeals(long rowId) {
    	AppController app = ((AppController) mCtx.getApplicationContext());
    	// Deals of other dispensaries and the row rowId are kept. Files of the rows to be removed
    	// are deleted first, while their names can still be read.
    	Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] {KEY_KEY, KEY_ROWID, KEY_THUMB_FILE, KEY_DISPENSARY_ID}, 
    			KEY_ROWID + " != ? AND " + KEY_DISPENSARY_ID + " = ?", 
    			new String[] {Long.toString(rowId), Long.toString(app.getData().getSelectedProfileId())}, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }

        while (mCursor.isAfterLast() == false) {
        	deleteOldImage(mCursor, KEY_THUMB_FILE, null);
        	mCursor.moveToNext();
        }
        mCursor.deactivate();
        mCursor.close();        
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + " != ? AND " + KEY_DISPENSARY_ID + " = ?", 
        		new String[] {Long.toString(rowId), Long.toString(app.getData().getSelectedProfileId())});
    }

    /**
     * Matches the key in every dispensary, not only the selected one. Any exception from the query
     * is caught and null is returned.
     */
    public synchronized Cursor fetchDealByKey(long key) throws SQLException {
    	Cursor mCursor = null; 
    	try {
    	    mCursor =
    	            mDb.query(true, DATABASE_TABLE, new String[] {KEY_KEY, KEY_ROWID, KEY_HEADLINE,
    	                    KEY_TEXT, KEY_DISCLAIMER,	KEY_START, KEY_END, KEY_THUMB_URL, KEY_THUMB_FILE, KEY_DATE,
    	                    KEY_PRODUCT_ID, KEY_PRODUCT_DESCRIPTION, KEY_VERSION, KEY_PRODUCT_PRICE, KEY_PRODUCT_LONG_PRICE}, KEY_KEY + "=?", 
    	                    new String[] {Long.toString(key)}, null, null, null, null);
    	            if (mCursor != null) {
    	                mCursor.moveToFirst();
    	            }
    	        } catch (Exception e) {
    	    	mCursor = null;
    	        }
    	        return mCursor;
    }

    /**
     * Update the deal using the details provided. The deal to be updated is
     * specified using the rowId, and it is altered to use the values passed in
     *
     * @param rowId id of deal to update
     * @param headline value to set deal headline to
     * @param text value to set deal body to
     * @param thumbnail_file local thumbnail file to keep
     * @return true if the deal was successfully updated, false otherwise
     */
    public synchronized boolean updateDeal(long rowId, int version, 
    		long key, String headline, String text, String disclaimer, Date start, Date end, URL thumbnail, Date updated_at,
    		long product_id, String product_description, String product_price, String product_long_price, String thumbnail_file) {
    	AppController app = ((AppController) mCtx.getApplicationContext());
        ContentValues args = new ContentValues();
        args.put(KEY_KEY, key);
        args.put(KEY_HEADLINE, headline);
        args.put(KEY_TEXT, text);
        args.put(KEY_DISCLAIMER, disclaimer);
        args.put(KEY_START, start.getTime());
        args.put(KEY_END, end.getTime());
        args.put(KEY_DATE, updated_at.getTime());
        args.put(KEY_THUMB_URL, thumbnail == null ? null : thumbnail.toString());
        args.put(KEY_THUMB_FILE, thumbnail_file);
        args.put(KEY_PRODUCT_ID, product_id);
        args.put(KEY_PRODUCT_DESCRIPTION, product_description);
        args.put(KEY_PRODUCT_PRICE, product_price);
        args.put(KEY_PRODUCT_LONG_PRICE, product_long_price);
        args.put(KEY_VERSION, version);
        args.put(KEY_DISPENSARY_ID, app.getData().getSelectedProfileId());

        // The old file name must be read before the update overwrites the column. The file is
        // deleted only when its name differs from thumbnail_file. The name comes from the first
        // row with this key, which is not necessarily rowId.
        Cursor c = fetchDealByKey(key);
    	deleteOldImage(c, KEY_THUMB_FILE, thumbnail_file);
    	c.deactivate();
    	c.close();
        
        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=?", new String[] {Long.toString(rowId)}) > 0;
    }

	/**
	 * Returns false when no row has this key. The new version is one above that of the first row
	 * found. The version and the file name are written to every row with this key.
	 */
	public synchronized boolean updateThumbnail(long key, String thumbnail_file) {
		boolean rc = false;
		Cursor c = fetchDealByKey(key);
		if (c == null || c.getCount() == 0) {
			if (c != null)
				c.close();
			rc = false;
		} else {
			deleteOldImage(c, KEY_THUMB_FILE, thumbnail_file);
			int version = c.getInt(c.getColumnIndexOrThrow(KEY_VERSION));
			c.deactivate();
			c.close();
			
			ContentValues args = new ContentValues();
			args.put(KEY_THUMB_FILE, thumbnail_file);
			args.put(KEY_VERSION, version+1);
			
			rc = mDb.update(DATABASE_TABLE, args, KEY_KEY+"=?", new String[] {Long.toString(key)}) > 0;
		}
		return rc;
	}
	
	private synchronized void deleteOldImage(Cursor c, String imageCol, String newFile) {
		final String oldFile = c.getString(c.getColumnIndexOrThrow(imageCol));
    	deleteOldImage(oldFile, newFile);
	}
    
	private synchronized void deleteOldImage(String oldFile, String newFile) {
		// A null oldFile means no file was stored, so nothing is deleted. A null newFile deletes
		// any old file. Context.deleteFile works in the app's private files directory.
		if ((newFile == null || !newFile.equals(oldFile)) && oldFile != null) {
        	mCtx.deleteFile(oldFile);
        }
	}
    private Context mCtx = null;
}

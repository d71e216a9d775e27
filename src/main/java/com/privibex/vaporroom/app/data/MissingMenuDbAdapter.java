package com.privibex.vaporroom.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.privibex.vaporroom.app.AppController;

/**
 * Database Adapter for missing menu table
 */
public class MissingMenuDbAdapter {
	
	public static final String KEY_ROWID = "_id";
	public static final String KEY_HEADLINE = "headline";
	public static final String KEY_TEXT = "text";
	public static final String KEY_DISPENSARY_ID = "dispensary_id";

	private static final String DATABASE_TABLE = "missing_menus";
	
	private final Context mCtx;

	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Constructor
	 */
	public MissingMenuDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

	/**
	 * Open writeable database
	 * 
	 * @return The database adapter object
	 * @throws SQLException If writeable database is unable to open
	 */
	public synchronized MissingMenuDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

	/**
	 * Close writeable database
	 */
	public synchronized void close() {
		mDb.close();
		mDb = null;
        mDbHelper.close();
        mDbHelper = null;
    }

	/**
	 * Create a missing menu
	 * 
	 * @param headline	the headline
	 * @param text		the text
	 * @return row id of the inserted missing menu or -1 if could not be inserted
	 */
	public synchronized long createMissingMenu(String headline, String text) {

		// Put common vars into local scope
		AppController app = (AppController)mCtx.getApplicationContext();
		
        // Create row
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_HEADLINE, headline);
        initialValues.put(KEY_TEXT, text);
        initialValues.put(KEY_DISPENSARY_ID, app.getData().getSelectedProfileId());

        // Insert and return
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

	/**
	 * Delete a particular missing menu item
	 * 
	 * @param rowId the row id of the missing menu to delete
	 * @return true if item is actually deleted, false otherwise
	 */
	public synchronized boolean deleteMissingMenu(long rowId) {
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[]{Long.toString(rowId)}) > 0;
    }

	/**
	 * Delete all missing menu items of the selected profile
	 * 
	 * @return The number of rows affected
	 */
	public synchronized int deleteAll() {
		AppController app = (AppController)mCtx.getApplicationContext();
		String selectedProfile = Long.toString(app.getData().getSelectedProfileId());
		return mDb.delete(DATABASE_TABLE, KEY_DISPENSARY_ID + " = ?", new String[]{selectedProfile});
	}


	/**
	 * Return a Cursor over the list of all missing menu items in the database
	 * of the selected dispensary
	 * 
	 * @return Cursor over all missing menu items
	 */
	public synchronized Cursor fetchAllMissingMenus() {
		AppController app = (AppController)mCtx.getApplicationContext();
		String selectedProfile = Long.toString(app.getData().getSelectedProfileId());
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_HEADLINE,
                KEY_TEXT, KEY_DISPENSARY_ID}, KEY_DISPENSARY_ID + " = ?", new String[]{selectedProfile},
                null, null, null);
    }

	/**
	 * Return a Cursor positioned at the missing menu that matches the given rowId
	 * 
	 * @param rowId the row id of the missing menu to retrieve
	 * @return Cursor positioned to matching missing menu, if found
	 * @throws SQLException If missing menu could not be found/retrieved
	 */
	public synchronized Cursor fetchMissingMenu(long rowId) throws SQLException {

        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_ROWID, KEY_HEADLINE,
                KEY_TEXT}, KEY_ROWID + "=?", new String[]{Long.toString(rowId)}, null,
                null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

	/**
	 * Update a missing menu using the passed in data
	 * 
	 * @param rowId		the row id of the missing menu to be updated
	 * @param headline 	the headline to be updated
	 * @param body		the text of the missing menu to be updated
	 * @return true if the missing menu was successfully updated, false otherwise
	 */
	public synchronized boolean updateMissingMenu(long rowId, String headline, String body) {
        ContentValues args = new ContentValues();
        args.put(KEY_HEADLINE, headline);
        args.put(KEY_TEXT, body);

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=?", new String[]{Long.toString(rowId)}) > 0;
    }

}

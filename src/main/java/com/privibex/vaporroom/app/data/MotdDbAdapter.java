package com.privibex.vaporroom.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.privibex.vaporroom.app.AppController;

/**
 * Database Adapter for motd table
 */
public class MotdDbAdapter {

	// Public Keys
	/**Key value for storing the row Id of entries*/
	public static final String KEY_ROWID = "_id";
	/**Key value for storing the headline of entries*/
	public static final String KEY_HEADLINE = "headline";
	/**Key value for storing the body of a motd entry*/
	public static final String KEY_TEXT = "text";
	/**Key value for storing the dispensary id of entries*/
	public static final String KEY_DISPENSARY_ID = "dispensary_id";

	// Public Variables
	/**Name of the motds database table*/
	public static final String DATABASE_TABLE = "motds";
	

	// Private Variables
	/**Activity or Service context*/
	private Context mCtx;
	/**Database helper for keeping database creation/management out of this class*/
	private DatabaseHelper mDbHelper;
	/**Writeable database*/
	private SQLiteDatabase mDb;

	/**
	 * Constructor for this database adapter
	 * 
	 * @param ctx	the calling app context
	 */
	public MotdDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

	/**
	 * Open writeable database
	 * 
	 * @return The database adapter object
	 * @throws SQLException If writeable database is unable to open
	 */
	public synchronized MotdDbAdapter open() throws SQLException {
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
	 * Create a motd
	 * 
	 * @param headline	the headline
	 * @param body		the body
	 * @return row id of the inserted motd or -1 if could not be inserted
	 */
	public synchronized long createMotd(String headline, String body) {

		// Put common vars into local scope
		AppController app = (AppController)mCtx.getApplicationContext();
		
        // Create row
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_HEADLINE, headline);
        initialValues.put(KEY_TEXT, body);
        initialValues.put(KEY_DISPENSARY_ID, app.getData().getSelectedProfileId());

        // Insert and return
        return mDb.insert(DATABASE_TABLE, null, initialValues);
    }

	/**
	 * Delete a particular motd item
	 * 
	 * @param rowId the row id of the motd to delete
	 * @return true if item is actually deleted, false otherwise
	 */
	public synchronized boolean deleteMotd(long rowId) {
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[]{Long.toString(rowId)}) > 0;
    }

	/**
	 * Delete all MOTDs of the selected profile except the one with the given row Id
	 *
	 * @param rowId	the row id of the MOTD to not delete
	 * @return The number of rows affected
	 */
	public synchronized int deleteAllOtherMotds(long rowId) {
		AppController app = (AppController)mCtx.getApplicationContext();
		String currentId = Long.toString(rowId);
		String selectedProfile = Long.toString(app.getData().getSelectedProfileId());
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "!= ? AND " + KEY_DISPENSARY_ID + " = ?",
        		new String[]{currentId, selectedProfile});
    }

	/**
	 * Delete all MOTDs of the selected profile
	 *
	 * @return The number of rows affected
	 */
	public synchronized int deleteAll() {
		AppController app = (AppController)mCtx.getApplicationContext();
		String selectedProfile = Long.toString(app.getData().getSelectedProfileId());
		return mDb.delete(DATABASE_TABLE, KEY_DISPENSARY_ID + " = ?", new String[]{selectedProfile});
	}


	/**
	 * Return a Cursor over the list of all motds in the database
	 * of the selected dispensary profile
	 * 
	 * @return Cursor over all motds
	 */
	public synchronized Cursor fetchAllMotds() {
		AppController app = (AppController)mCtx.getApplicationContext();
		String selectedProfile = Long.toString(app.getData().getSelectedProfileId());
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_HEADLINE,
                KEY_TEXT, KEY_DISPENSARY_ID}, KEY_DISPENSARY_ID + " = ?", new String[]{selectedProfile},
                null, null, null);
    }

	/**
	 * Return a Cursor positioned at the motd that matches the given rowId
	 * 
	 * @param rowId the row id of the motd to retrieve
	 * @return Cursor positioned to matching motd, if found
	 * @throws SQLException If motd could not be found/retrieved
	 */
	public synchronized Cursor fetchMotd(long rowId) throws SQLException {

        Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {KEY_ROWID, KEY_ROWID, KEY_HEADLINE,
                KEY_TEXT}, KEY_ROWID + "=?", new String[]{Long.toString(rowId)}, null,
                null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

	/**
	 * Update a motd using the passed in data
	 * 
	 * @param rowId		the row id of the motd to be updated
	 * @param headline 	the headline to be updated
	 * @param body		the body of motd to be updated
	 * @return true if the motd was successfully updated, false otherwise
	 */
	public synchronized boolean updateMotd(long rowId, String headline, String body) {
        ContentValues args = new ContentValues();
        args.put(KEY_HEADLINE, headline);
        args.put(KEY_TEXT, body);

        return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=?", new String[]{Long.toString(rowId)}) > 0;
    }

}

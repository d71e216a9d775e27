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
 * Wraps the "events" table. Each row is tied to a dispensary through dispensary_id, taken from the
 * selected profile at insert time. Bulk deletes and listings are limited to that profile; lookups
 * and deletes by key or row ID are not.
 */
public class EventDbAdapter {

   public static final String KEY_ROWID = "_id";
   public static final String KEY_HEADLINE = "headline";
   public static final String KEY_TEXT = "text";
   public static final String KEY_LINK = "link";
   public static final String KEY_KEY = "key";
   public static final String KEY_UPDATED_AT = "updated_at";
   public static final String KEY_DATE = "date";
   public static final String KEY_DISPENSARY_ID = "dispensary_id";
   public static final String KEY_ALL_DAY = "all_day";
   
   private static final String TAG = "EventDbAdapter";
   private DatabaseHelper mDbHelper;
   private SQLiteDatabase mDb;
   
   private static final String DATABASE_TABLE = "events";
   private final Context mCtx;
   
   public EventDbAdapter(Context ctx) {
      mCtx = ctx;
   }
   
   /**
    * Open the db.
    * If it cannot be opened, try to create a new instance
    * of the database. If it cannot be created, throw an exception
    * to signal the failure.
    * 
    * @return The instance of the DB with which you can work
    * @throws SQLException
    */
   public synchronized EventDbAdapter open() throws SQLException {
      // Each open() builds a new helper, so pair every open() with exactly one close().
      mDbHelper = new DatabaseHelper(mCtx);
      mDb = mDbHelper.getWritableDatabase();
      return this;
   }
   
   /**
    * Close the DB.
    * Release resources.
    */
   public synchronized void close() {
      mDb.close();
      mDb = null;
      mDbHelper.close();
      mDbHelper = null;
   }
   
   /**
    * Create a Event
    * @param headline
    * @param text
    * @param key primary key of the event
    * @param date
    * @param all_day
    * @return rowId or -1 if failed
    */
   public synchronized long createEvent(String headline, String text, URL link, long key, Date date, boolean all_day,
         Date updated_at) {
      AppController app = (AppController)mCtx.getApplicationContext();
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_HEADLINE, headline);
      initialValues.put(KEY_TEXT, text);
      // With a null link the column is left out, so SQLite stores NULL.
      if ( link != null )
         initialValues.put(KEY_LINK, link.toString());
      initialValues.put(KEY_KEY, key);
      // date and updated_at must not be null. Both are stored as epoch milliseconds.
      initialValues.put(KEY_DATE, date.getTime());
      initialValues.put(KEY_UPDATED_AT, updated_at.getTime());
      // dispensary_id always comes from the profile selected at insert time, not from a parameter.
      initialValues.put(KEY_DISPENSARY_ID, app.getData().getSelectedProfileId());
      // The boolean is stored as 1 or 0.
      initialValues.put(KEY_ALL_DAY, (all_day?1:0));
      return mDb.insert(DATABASE_TABLE, null, initialValues);
   }
   
   /**
    * Create event if it does not already exist, update it if it is newer
    * 
    * @param headline
    * @param text
    * @param key
    * @param date
    * @param all_day
    * @return
    */
   public synchronized long createOrUpdateEvent(String headline, String text, URL link, long key, Date date, boolean all_day,
         Date updated_at) {
      // The key lookup spans all profiles.
      Cursor c = fetchEventByKey(key);
      long rowId;
      if ( c.getCount() == 1 ) {
         rowId = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
         Date old_updated_at = new Date(c.getLong(c.getColumnIndexOrThrow(KEY_UPDATED_AT)));
         // Only update the event if the new time is later than the stored one.
         if ( updated_at.after(old_updated_at) == false ) { 
            // Equal timestamps count as not new, and the existing row ID is returned.
            Log.w(TAG, "Event with key: " + key + " is not new, doing nothing");
            c.deactivate();
            c.close();
            c = null;
            return rowId;
         }
         c.deactivate();
         c.close();
         c = null;
         Log.w(TAG, "Updating event with id: " + key);
         // The result is ignored, so the existing row ID is returned even when no row changes.
         updateEvent(rowId,headline, text, link, key, date, all_day,updated_at);          
      }
      else {
         if ( c.getCount() > 1 ) {
            Log.w(TAG, "Too many events, cleaning up");
            // With duplicates, every row with this key is deleted before one new row is created,
            // so the key ends up with exactly one row.
            c.moveToFirst();
            for (int i=0; i < c.getCount(); i++){
               deleteEvent(c.getLong(c.getColumnIndexOrThrow(KEY_ROWID)));
               c.moveToNext();
            }
         }
         c.deactivate();
         c.close();
         c = null;
         Log.w(TAG, "Creating event with id: " + key);
         // Returns -1 if the insert fails.
         rowId = createEvent(headline, text, link, key, date,all_day, updated_at);
      }
      return rowId;
   }
   
   /**
    * Delete single event
    * @param rowId event row ID
    * @return true if deleted, false otherwise
    */
   public synchronized boolean deleteEvent(long rowId) {
      return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] { Long.toString(rowId) }) > 0;
   }
   
   /**
    * Delete single event
    * @param keyId event key id
    * @return true if deleted, false otherwise
    */
   public synchronized boolean deleteEventByKey(long keyId) {
      // Removes every row with this key, whatever its profile.
      return mDb.delete(DATABASE_TABLE, KEY_KEY + "=?", new String[] { Long.toString(keyId) }) > 0;
   }
   
   /**
    * Delete all events 
    * 
    * @return number of items deleted
    */
   public synchronized int deleteAll() {
      AppController app = (AppController)mCtx.getApplicationContext();
      // Only the selected profile's events are removed.
      return mDb.delete(DATABASE_TABLE, KEY_DISPENSARY_ID + " = ?",
            new String[] {Long.toString(app.getData().getSelectedProfileId()) });
   }
   
   /**
    * Delete all events not in list, indexed by their key. The
    * values correspond to an event ID from the web service
    * @param list
    * @return number of items deleted
    */
   public synchronized int deleteNotInList(HashSet<Long> list) {
      AppController app = (AppController)mCtx.getApplicationContext();
      int items_deleted = 0;
      Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] {
            KEY_ROWID, 
            KEY_KEY, 
            KEY_DISPENSARY_ID}, 
            KEY_DISPENSARY_ID + " = ?", new String[] { Long.toString(app.getData().getSelectedProfileId()) }, 
            null, null, null);
      if ( mCursor != null ) mCursor.moveToFirst();
      while ( mCursor.isAfterLast() == false ) {
         long key_id = mCursor.getLong(mCursor.getColumnIndexOrThrow(KEY_KEY));
         // Keys absent from the list are deleted, so an empty list removes all of the profile's
         // events. Deleting by key also removes other profiles' rows with the same key.
         if ( !list.contains(key_id) ) { 
               if ( deleteEventByKey(key_id) ) 
                  items_deleted++;
         }  
         mCursor.moveToNext();
      }
      mCursor.deactivate();
      mCursor.close();
      mCursor = null;
   
      
      return items_deleted;
   }
   
   /**
    * Return a cursor over all events
    * @return Cursor over all events
    */
   public synchronized Cursor fetchAllEvents() {
      AppController app = (AppController)mCtx.getApplicationContext();
      return mDb.query(DATABASE_TABLE, 
            new String[] {KEY_ROWID, KEY_HEADLINE, KEY_TEXT, KEY_LINK, KEY_KEY, KEY_DATE, KEY_DISPENSARY_ID, KEY_ALL_DAY,
               KEY_UPDATED_AT},
            KEY_DISPENSARY_ID + " = ?", new String[] { Long.toString(app.getData().getSelectedProfileId()) },
            null, null, KEY_DATE);
   }
   
   /**
    * Keep only the latest events in the database, up to the
    * configured calendar maximum
    */
   public synchronized void cleanUpEvents() {
      AppController app = (AppController)mCtx.getApplicationContext();
      Cursor mCursor = mDb.query(DATABASE_TABLE, 
            new String[] {KEY_ROWID, KEY_HEADLINE, KEY_TEXT, KEY_LINK, KEY_KEY, KEY_DATE, KEY_DISPENSARY_ID, 
            KEY_ALL_DAY, KEY_UPDATED_AT},
            KEY_DISPENSARY_ID + " = ?", new String[] { Long.toString(app.getData().getSelectedProfileId()) },
            null, null, KEY_DATE + " DESC");
      if ( mCursor != null ) mCursor.moveToFirst();
      int count = 0;
      // Rows are sorted newest date first, and the first getCalendarMaxItems rows are skipped.
      // With a maximum of 10 and 14 events, the 10 latest stay and 4 are deleted. With fewer rows
      // than the maximum, the cursor stops past the end and nothing is deleted.
      for ( count = 0; count < app.getData().getCalendarMaxItems(); count++ ) {
         mCursor.moveToNext();
      }
      while ( mCursor.isAfterLast() == false ) {
         long id = mCursor.getLong(mCursor.getColumnIndexOrThrow(KEY_ROWID));
         deleteEvent(id);
         mCursor.moveToNext();
         
      }
      mCursor.deactivate();
      mCursor.close();
      mCursor = null;
   }
   
   /**
    * Returns a cursor at the row specified
    * @param rowId row ID
    * @return Cursor at the row specified 
    * @throws SQLException
    */
   public synchronized Cursor fetchEvent(long rowId) throws SQLException {
      // The cursor starts on its first row, or past the end when nothing matches. The caller
      // closes it.
      Cursor mCursor = mDb.query(true, DATABASE_TABLE, 
            new String[] {KEY_ROWID, KEY_HEADLINE, KEY_TEXT, KEY_LINK, KEY_KEY, KEY_DATE,
               KEY_ALL_DAY, KEY_UPDATED_AT}, 
            KEY_ROWID + "=?", new String[] {Long.toString(rowId) }, null, null, null, null);
      if ( mCursor != null ) mCursor.moveToFirst();
      return mCursor;
   }
   
   /**
    * Look for an event by its key
    * @param key
    * @return
    * @throws SQLException
    */
   public synchronized Cursor fetchEventByKey(long key) throws SQLException {
      Cursor mCursor = mDb.query(true, DATABASE_TABLE, 
            new String[] {KEY_ROWID, KEY_HEADLINE, KEY_TEXT, KEY_LINK, KEY_KEY, KEY_DATE,
               KEY_ALL_DAY, KEY_UPDATED_AT},
            KEY_KEY + " = ?", new String[] {Long.toString(key)}, null, null, null, null);
      if ( mCursor != null ) mCursor.moveToFirst();
      return mCursor;
   }

   /**
    * Update the event
    * @param rowId
    * @param headline
    * @param text
    * @param key primary key of the event
    * @param date
    * @param all_day
    * @return
    */
   public synchronized boolean updateEvent(long rowId, String headline, String text, URL link, long key, Date date, 
         boolean all_day, Date updated_at) {
         ContentValues args = new ContentValues();
         args.put(KEY_HEADLINE, headline);
         args.put(KEY_TEXT, text);
         // Unlike createEvent, a null link here clears the stored link. dispensary_id is left
         // unchanged.
         args.put(KEY_LINK, (link == null ? null : link.toString()));
         args.put(KEY_KEY, key);
         args.put(KEY_DATE, date.getTime());
         args.put(KEY_ALL_DAY, (all_day?1:0));
         args.put(KEY_UPDATED_AT, updated_at.getTime());
         // True only if the row ID matched a row.
         return (mDb.update(DATABASE_TABLE, args, KEY_ROWID + "= ?", new String[] {Long.toString(rowId) }) > 0);
   }

}

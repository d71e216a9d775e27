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

/**
 * Wraps the "dispensaries" table and the image files named in its *_file columns. Deleting or
 * replacing a row also deletes those files through the Context, which keeps rows and files in
 * step. Every public method is synchronized on the adapter, and all of them except open() need
 * open() to have been called first.
 */
public class DispensaryDbAdapter {

   public static final String KEY_ROWID = "_id";
   public static final String KEY_NAME = "name";
   public static final String KEY_ADDRESS = "address";
   public static final String KEY_DATE = "updated_at";
   public static final String KEY_IMG1_URL = "image1_url";
   public static final String KEY_IMG2_URL = "image2_url";
   public static final String KEY_IMG3_URL = "image3_url";
   public static final String KEY_IMG4_URL = "image4_url";
   public static final String KEY_IMG5_URL = "image5_url";
   public static final String KEY_IMG1_FILE = "image1_file";
   public static final String KEY_IMG2_FILE = "image2_file";
   public static final String KEY_IMG3_FILE = "image3_file";
   public static final String KEY_IMG4_FILE = "image4_file";
   public static final String KEY_IMG5_FILE = "image5_file";
   public static final String KEY_ABOUT = "about";
   public static final String KEY_KEY = "key";
   public static final String KEY_PROFILE_URL = "profile_url";
   public static final String KEY_PROFILE_FILE = "profile_file";
   public static final String KEY_VERSION = "version";
   public static final String KEY_VIDEO = "video";
   public static final String KEY_PHONE = "phone";
   public static final String KEY_EMAIL = "email";
   public static final String KEY_WEBSITE = "website";
   
   private static final String TAG = "DispensaryDbAdapter";
   private DatabaseHelper mDbHelper;
   private SQLiteDatabase mDb;
   
   private static final String DATABASE_TABLE = "dispensaries";
   private final Context mCtx;
   
   public DispensaryDbAdapter(Context ctx) {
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
   public synchronized DispensaryDbAdapter open() throws SQLException {
      // Each open() builds a new helper and replaces both fields, so pair every open() with
      // exactly one close().
      mDbHelper = new DatabaseHelper(mCtx);
      // getWritableDatabase creates or upgrades the database as needed and throws if the database
      // cannot be opened for writing.
      mDb = mDbHelper.getWritableDatabase();
      return this;
   }
   
   /**
    * Close the DB.
    * Release resources.
    */
   public synchronized void close() {
      // Must follow a successful open(). Afterwards mDb is null, so every other method needs
      // open() again.
      mDb.close();
      mDb = null;
      mDbHelper.close();
      mDbHelper = null;
   }
   
   /**
    * Create or update a Dispensary based on its primary key
    * 
    * @param key primary key of the dispensary
    * @param name
    * @param address
    * @param about
    * @param updated_at last update time
    * @return rowId or -1 if failed
    */
   public synchronized long createOrUpdateDispensary(long key, 
         String name, String address, String phone, String email, String about, URL video, URL website,
         Date updated_at, URL profile_url, URL image1_url,  URL image2_url, 
         URL image3_url, URL image4_url, URL image5_url) {
      long rowId;
      // The cursor is already on its first row, so the reads below take that row when getCount()
      // is 1.
      Cursor c = fetchDispensaryByKey(key);
      if ( c.getCount() == 1 ) {
         rowId = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
         // updated_at is stored as milliseconds since the epoch (see createDispensary), so it is
         // rebuilt as a Date for the comparison.
         Date old_updated_at = new Date(c.getLong(c.getColumnIndexOrThrow(KEY_DATE)));
         // if the new date is NOT later, then there is nothing to do.
         if ( updated_at.after(old_updated_at) == false) {
            // Equal timestamps count as not new, so sending the same record again changes nothing
            // and returns the existing row ID rather than -1.
            Log.w(TAG, "Dispensary with key: " + key + " is not new, doing nothing.");
            c.deactivate();
            c.close();
            c = null;
            return rowId;
         }
         // The stored version is read before the cursor is closed. The update writes version+1, so
         // a row at version 3 becomes 4.
         int version = c.getInt(c.getColumnIndexOrThrow(KEY_VERSION));
         Log.w(TAG, "Updating Dispensary with key: " + key);
         // We don't update the profile image or the additional images, as we have not downloaded them.
         // The URL values in the dispensaries table must not contain the file names of these images.
         c.deactivate();
         c.close();
         c = null;
         // The six file arguments are null, so updateDispensary deletes every stored image file
         // for this key and clears the file columns. The images have to be recorded again through
         // updateProfileImage or updateImage.
         if ( updateDispensary(rowId, version+1, key, name, address, phone, email, about, video, website, updated_at,
               profile_url, image1_url, image2_url, image3_url, image4_url, image5_url, 
               null, null,  null, null, null, null) == false )
            rowId = -1;
      }
      else if ( c.getCount() > 1 )  {
         // deleteAll clears the whole table and every image file, not only rows with this key.
         // Afterwards the table holds just this one dispensary, at version 1.
         Log.w(TAG, "Too many Dispensary, cleaning up");
         c.deactivate();
         c.close();
         c = null;
         deleteAll();
         // The recreated row has URLs but no file names.
         rowId = createDispensary(key, name, address, phone, email, about, video, website,
               updated_at, profile_url, image1_url, image2_url, image3_url, image4_url, image5_url);
      }  
      else {
         c.deactivate();
         c.close();
         c = null;
         Log.w(TAG, "Creating dispensary with key: " + key);
         rowId = createDispensary(key, name, address, phone, email, about, video, website,
               updated_at, profile_url, image1_url, image2_url, image3_url, image4_url, image5_url);
      }
      
      return rowId;
   }
   
   /**
    * Create a Dispensary based on its primary key
    * @param key primary key of the dispensary
    * @param name
    * @param about
    * @param updated_at last update time
    * @return rowId or -1 if failed
    */
   public synchronized long createDispensary(long key, 
         String name, String address, String phone, String email, String about, URL video, URL website,
         Date updated_at, URL profile_url, URL image1_url,  URL image2_url, URL image3_url, URL image4_url, URL image5_url) {
      // New rows carry only URLs. The *_file columns stay NULL until images are recorded, and the
      // version starts at 1.
      ContentValues initialValues = new ContentValues();
      initialValues.put(KEY_NAME, name);
      initialValues.put(KEY_ADDRESS, address);
      initialValues.put(KEY_PHONE, phone);
      initialValues.put(KEY_EMAIL, email);
      initialValues.put(KEY_ABOUT, about);
      initialValues.put(KEY_KEY, key);
      // An absent URL is stored as SQL NULL, not as text.
      initialValues.put(KEY_VIDEO, (video == null?null:video.toString()));
      initialValues.put(KEY_WEBSITE, (website == null?null:website.toString()));
      // updated_at must not be null. It is stored as epoch milliseconds, the unit
      // createOrUpdateDispensary reads back.
      initialValues.put(KEY_DATE, updated_at.getTime());
      initialValues.put(KEY_PROFILE_URL, (profile_url == null? null:profile_url.toString()));
      initialValues.put(KEY_IMG1_URL, (image1_url == null? null:image1_url.toString()) );
      initialValues.put(KEY_IMG2_URL, (image2_url == null? null:image2_url.toString()) );
      initialValues.put(KEY_IMG3_URL, (image3_url == null? null:image3_url.toString()) );
      initialValues.put(KEY_IMG4_URL, (image4_url == null? null:image4_url.toString()) );
      initialValues.put(KEY_IMG5_URL, (image5_url == null? null:image5_url.toString()) );
      initialValues.put(KEY_VERSION, 1);
      // insert reports failure by returning -1 rather than throwing.
      return mDb.insert(DATABASE_TABLE, null, initialValues);
      
   }
   
   /**
    * Delete all dispensaries with the given key, except the one
    * at the given row, if a profile is selected
    * @param rowId row ID of the dispensary to keep
    * @param key key of the dispensary
    * @return number of items deleted
    */
   public synchronized int deleteAllOtherDispensaries(long rowId, long key) {
      // Does nothing and returns 0 unless a profile is selected in the application data.
      AppController app = (AppController)mCtx.getApplicationContext();
      int deletedCount = 0;
      if ( app.getData().hasSelectedProfile() ) {
         // We clean up the database, by erasing all duplicate rows
         // with this key but another row ID.
         Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] {
               KEY_KEY, 
               KEY_ROWID,
               KEY_PROFILE_FILE,
               KEY_IMG1_FILE,
               KEY_IMG2_FILE,
               KEY_IMG3_FILE,
               KEY_IMG4_FILE,
               KEY_IMG5_FILE }, 
               KEY_ROWID + "!= ? AND " + KEY_KEY + " = ?", new String[] { Long.toString(rowId), Long.toString(key)}, 
               null, null, null, null);
         // We must delete the image files associated with these dispensaries
         if ( mCursor != null ) mCursor.moveToFirst();
         // Image files are removed first, while their names can still be read from the rows; after
         // the delete below the names would be gone.
         while (!mCursor.isAfterLast()) {
            // A null new name deletes whatever file the column names, if any.
            deleteOldImage(mCursor, KEY_PROFILE_FILE, null);
            deleteOldImage(mCursor, KEY_IMG1_FILE, null);
            deleteOldImage(mCursor, KEY_IMG2_FILE, null);
            deleteOldImage(mCursor, KEY_IMG3_FILE, null);
            deleteOldImage(mCursor, KEY_IMG4_FILE, null);
            deleteOldImage(mCursor, KEY_IMG5_FILE, null);
            mCursor.moveToNext();
         }
         mCursor.deactivate();
         mCursor.close();
         mCursor = null;
         // Uses the same condition as the query, so exactly the rows whose files were just removed
         // are deleted.
         deletedCount = mDb.delete(DATABASE_TABLE, KEY_ROWID + "!= ? AND " + KEY_KEY + " = ?",
               new String[] {Long.toString(rowId), Long.toString(key) });
         Log.w(TAG,"Deleted " + deletedCount + " dispensaries.");
      }
      return deletedCount;
   }
   
   /**
    * Delete single dispensary
    * @param rowId dispensary row ID
    * @return true if deleted, false otherwise
    */
   public synchronized boolean deleteDispensary(long rowId) {
      // Matching on the row ID yields at most one row.
      Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
            KEY_KEY, 
            KEY_ROWID,
            KEY_PROFILE_FILE,
            KEY_IMG1_FILE,
            KEY_IMG2_FILE,
            KEY_IMG3_FILE,
            KEY_IMG4_FILE,
            KEY_IMG5_FILE }, 
            KEY_ROWID + "= ?", new String[] { Long.toString(rowId) }, 
            null, null, null, null);
      if ( mCursor != null ) mCursor.moveToFirst();
      // When no row matches, no file is touched and the delete below returns false.
      if ( mCursor.getCount() > 0 ) {
         deleteOldImage(mCursor, KEY_PROFILE_FILE, null);
         deleteOldImage(mCursor, KEY_IMG1_FILE, null);
         deleteOldImage(mCursor, KEY_IMG2_FILE, null);
         deleteOldImage(mCursor, KEY_IMG3_FILE, null);
         deleteOldImage(mCursor, KEY_IMG4_FILE, null);
         deleteOldImage(mCursor, KEY_IMG5_FILE, null);
      }
      mCursor.deactivate();
      mCursor.close();
      mCursor = null;
      // The row goes after its files, for the same reason as in deleteAllOtherDispensaries.
      return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=?", new String[] { Long.toString(rowId) }) > 0;
   }
   
   
   /**
    * Delete all dispensaries 
    * @return number of items deleted
    */
   public synchronized int deleteAll() {
      // No selection, so every row and every image file of the table is included.
      Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] {
            KEY_KEY, 
            KEY_ROWID,
            KEY_PROFILE_FILE,
            KEY_IMG1_FILE,
            KEY_IMG2_FILE,
            KEY_IMG3_FILE,
            KEY_IMG4_FILE,
            KEY_IMG5_FILE }, 
            null, null, 
            null, null, null, null);
      // We must delete the image files associated with these dispensaries (all of them: all rows go)
      if ( mCursor != null ) mCursor.moveToFirst();
      while (!mCursor.isAfterLast()) {
         deleteOldImage(mCursor, KEY_PROFILE_FILE, null);
         deleteOldImage(mCursor, KEY_IMG1_FILE, null);
         deleteOldImage(mCursor, KEY_IMG2_FILE, null);
         deleteOldImage(mCursor, KEY_IMG3_FILE, null);
         deleteOldImage(mCursor, KEY_IMG4_FILE, null);
         deleteOldImage(mCursor, KEY_IMG5_FILE, null);
         mCursor.moveToNext();
      }
      mCursor.deactivate();
      mCursor.close();
      mCursor = null;
      // A null where clause deletes every row and returns how many were removed.
      return mDb.delete(DATABASE_TABLE, null, null);
   }
   
   /**
    * Return a cursor over all dispensaries
    * @return Cursor over all dispensaries
    */
   public synchronized Cursor fetchAllDispensaries() {
      // Only rows whose key equals the selected profile ID are returned. The caller owns the
      // cursor and must close it.
      AppController app = (AppController)mCtx.getApplicationContext();
      return mDb.query(DATABASE_TABLE, 
            new String[] {KEY_ROWID, KEY_NAME, KEY_ADDRESS, KEY_PHONE, KEY_EMAIL, KEY_ABOUT,
            KEY_VIDEO, KEY_WEBSITE, KEY_DATE, KEY_PROFILE_URL, KEY_PROFILE_FILE, KEY_KEY, KEY_VERSION, 
            KEY_IMG1_URL, KEY_IMG2_URL, KEY_IMG3_URL, KEY_IMG4_URL, KEY_IMG5_URL,
            KEY_IMG1_FILE, KEY_IMG2_FILE, KEY_IMG3_FILE, KEY_IMG4_FILE, 
            KEY_IMG5_FILE },
            KEY_KEY + " = ?", new String[] {Long.toString(app.getData().getSelectedProfileId())}, 
            null, null, null);
   }
   
   /**
    * Return a Cursor used to iterate through dispensaries
    * @param key
    * @return
    * @throws SQLException
    */
   public synchronized Cursor fetchDispensaryByKey(long key) throws SQLException {
      // Returns a cursor on its first row, or past the end when nothing matches. Callers check
      // getCount() before reading and must close the cursor.
      Cursor mCursor = mDb.query(true, DATABASE_TABLE, 
            new String[] {KEY_ROWID, KEY_NAME, KEY_ADDRESS, KEY_PHONE, KEY_EMAIL, KEY_ABOUT,
            KEY_VIDEO, KEY_WEBSITE, KEY_DATE, KEY_PROFILE_URL, KEY_PROFILE_FILE, KEY_KEY, KEY_VERSION, 
            KEY_IMG1_URL, KEY_IMG2_URL, KEY_IMG3_URL, KEY_IMG4_URL, KEY_IMG5_URL,
            KEY_IMG1_FILE, KEY_IMG2_FILE, KEY_IMG3_FILE, KEY_IMG4_FILE, KEY_IMG5_FILE}, 
            KEY_KEY + "=?", new String[] {Long.toString(key)}, null, null, null, null);
      if ( mCursor != null ) mCursor.moveToFirst();
      return mCursor;
   }
   
   /**
    * Same columns as fetchDispensaryByKey but matched on row ID. The cursor starts on its first
    * row and is closed by the caller.
    */
   public synchronized Cursor fetchDispensary(long rowId) throws SQLException {
      Cursor mCursor = mDb.query(true, DATABASE_TABLE, 
            new String[] {KEY_ROWID, KEY_NAME, KEY_ADDRESS, KEY_PHONE, KEY_EMAIL, KEY_ABOUT,
            KEY_VIDEO, KEY_WEBSITE, KEY_DATE, KEY_PROFILE_URL, KEY_PROFILE_FILE, KEY_KEY, KEY_VERSION, 
            KEY_IMG1_URL, KEY_IMG2_URL, KEY_IMG3_URL, KEY_IMG4_URL, KEY_IMG5_URL,
            KEY_IMG1_FILE, KEY_IMG2_FILE, KEY_IMG3_FILE, KEY_IMG4_FILE, KEY_IMG5_FILE}, 
            KEY_ROWID + "=?", new String[] {Long.toString(rowId)}, null, null, null, null);
      if ( mCursor != null ) mCursor.moveToFirst();
      return mCursor;
   }

   /**
    * Update the dispensary with the new data. If the image files
    * are different, delete the old ones and update cursor file names
    * 
    * @param rowId row ID in database
    * @param version new version number 
    * @param key new key
    * @param name new name
    * @param address new address
    * @param about new about blurb
    * @param video new video
    * @param website new website
    * @param updated_at new date
    * @param profile_url profile image
    * @param image1_url image 1
    * @param image2_url image 2
    * @param image3_url image 3
    * @param image4_url image 4
    * @param image5_url image 5
    * @param profile_file profile image downloaded file path
    * @param file1 image 1 downloaded file path
    * @param file2 image 2 downloaded file path
    * @param file3 image 3 downloaded file path
    * @param file4 image 4 downloaded file path
    * @param file5 image 5 downloaded file path
    * @return true if updated, false otherwise
    */
   public synchronized boolean updateDispensary(long rowId, int version, long key, String name, 
         String address, String phone, String email, String about, URL video, URL website, Date updated_at, URL profile_url, 
         URL image1_url, URL image2_url, URL image3_url, URL image4_url, URL image5_url, 
         String profile_file, String file1, String file2, String file3, String file4, String file5) {
         // File name arguments are written as given, so null clears that column.
         ContentValues args = new ContentValues();
         args.put(KEY_NAME, name);
         args.put(KEY_ADDRESS, address);
         args.put(KEY_PHONE, phone);
         args.put(KEY_EMAIL, email);
         args.put(KEY_ABOUT, about);
         args.put(KEY_VIDEO, (video == null? null: video.toString()));
         args.put(KEY_WEBSITE, (website == null? null: website.toString()));
         args.put(KEY_DATE, updated_at.getTime());
         args.put(KEY_PROFILE_URL, (profile_url == null? null: profile_url.toString()));
         args.put(KEY_IMG1_URL, (image1_url == null? null: image1_url.toString()));
         args.put(KEY_IMG2_URL, (image2_url == null? null: image2_url.toString()));
         args.put(KEY_IMG3_URL, (image3_url == null? null: image3_url.toString()));
         args.put(KEY_IMG4_URL, (image4_url == null? null: image4_url.toString()));
         args.put(KEY_IMG5_URL, (image5_url == null? null: image5_url.toString()));
         args.put(KEY_PROFILE_FILE, profile_file);
         args.put(KEY_IMG1_FILE, file1);
         args.put(KEY_IMG2_FILE, file2);
         args.put(KEY_IMG3_FILE, file3);
         args.put(KEY_IMG4_FILE, file4);
         args.put(KEY_IMG5_FILE, file5);
         args.put(KEY_KEY, key);
         args.put(KEY_VERSION, version);
         
         // Old file names are looked up by key, not by rowId, and only the first row with this key
         // is read. A row with this key must exist, or the column reads fail. A file is deleted
         // only when its name differs from the new one, so passing the same name keeps it.
         Cursor c = fetchDispensaryByKey(key);
         deleteOldImage(c, KEY_PROFILE_FILE, profile_file);
         deleteOldImage(c, KEY_IMG1_FILE, file1);
         deleteOldImage(c, KEY_IMG2_FILE, file2);
         deleteOldImage(c, KEY_IMG3_FILE, file3);
         deleteOldImage(c, KEY_IMG4_FILE, file4);
         deleteOldImage(c, KEY_IMG5_FILE, file5);
         c.deactivate();
         c.close();
         c = null;
         // True only if the row ID matched a row.
         return (mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=?", new String[] {Long.toString(rowId) }) > 0);
   }
   
   /**
    * Update the dispensary's profile image. If the image file
    * is different, delete the old ones and update cursor file name
    * 
    * @param key dispensary key
    * @param profile_file profile image downloaded file path
    * @return true if updated, false otherwise
    */
   public synchronized boolean updateProfileImage(long key, String profile_file) {
      // get old version number
      Cursor c = fetchDispensaryByKey(key);
      // With no row for this key, nothing is deleted or written and false is returned.
      if ( c.getCount() == 0 ) {
         c.deactivate();
         c.close();
         c = null;
         return false;
      }
      // Must run before the cursor is closed, since it reads the old name from the current row.
      deleteOldImage(c, KEY_PROFILE_FILE, profile_file);
      int version = c.getInt(c.getColumnIndexOrThrow(KEY_VERSION));
      c.deactivate();
      c.close();
      c = null;
      // Update the version number and profile file name
      ContentValues args = new ContentValues();
      args.put(KEY_PROFILE_FILE, profile_file);
      // Each image change bumps the version, for example from 2 to 3.
      args.put(KEY_VERSION, version+1);
      // Matches by key, so every row with this key gets the new file name and version.
      return (mDb.update(DATABASE_TABLE, args, KEY_KEY + "=?", new String[] {Long.toString(key) }) > 0);
      
   }
   
   /**
    * Update the dispensary's image. If the image file is 
    * different, delete the old ones and update cursor file name.
    * The image index start at 1 and is one of KEY_IMG1_FILE, KEY_IMG2_FILE 
    * ... IMG5
    * 
    * @param key dispensary key
    * @param image_file downloaded file path
    * @param image_index the image index (must be between 1 and 5)
    * @return true if updated, false otherwise
    */
   public synchronized boolean updateImage(long key, String image_file, int image_index) {
      // get old version number
      Cursor c = fetchDispensaryByKey(key);
      if ( c.getCount() == 0 ) {
         c.deactivate();
         c.close();
         c = null;
         return false;
      }
      // image_index must be 1 to 5. Any other value leaves no real column name, and the column
      // lookup in deleteOldImage throws.
      String image_key = "err";
      switch (image_index) {
      case 1:
         image_key = KEY_IMG1_FILE;
         break;
      case 2:
         image_key = KEY_IMG2_FILE;
         break;
      case 3:
         image_key = KEY_IMG3_FILE;
         break;
      case 4:
         image_key = KEY_IMG4_FILE;
         break;
      case 5:
         image_key = KEY_IMG5_FILE;
         break;
      default:
         break;   
      }
      deleteOldImage(c, image_key, image_file);
      int version = c.getInt(c.getColumnIndexOrThrow(KEY_VERSION));
      c.deactivate();
      c.close();
      c = null;
      // Update the version number and image file name
      ContentValues args = new ContentValues();
      args.put(image_key, image_file);
      args.put(KEY_VERSION, version+1);
      // Matches by key, so every row with this key is updated.
      return (mDb.update(DATABASE_TABLE, args, KEY_KEY + "=?", new String[] {Long.toString(key) }) > 0);
      
   }
   
   /**
    * Use this function to delete the old image when we update the dispensary
    * 
    * @param c Cursor
    * @param column name of the column in the query result
    * @param new_filename name of the new file
    */
   private synchronized void deleteOldImage(Cursor c, String column, String new_filename) {
      // Reads the cursor's current row. The cursor must be on a row and must include the column.
      String old_filename = c.getString(c.getColumnIndexOrThrow(column));
      deleteOldImage(old_filename, new_filename);
   }
   
   /**
    * Use this function to delete the old image when we update the dispensary
    * 
    * @param old_filename filename of the file we may not need
    * @param new_filename name of the new file
    */
   private synchronized void deleteOldImage(String old_filename, String new_filename) {
      // Deletes the old file when one is named and the new name is null or different. With old
      // "a.jpg", a new "a.jpg" keeps the file, while a new "b.jpg" or null deletes it.
      // Context.deleteFile works on plain names in the app's private files directory.
      if ( (new_filename == null || !new_filename.equals(old_filename) ) && (old_filename != null) ) {
         // Filenames do not match, delete the old one
         mCtx.deleteFile(old_filename);
      }
   }

}

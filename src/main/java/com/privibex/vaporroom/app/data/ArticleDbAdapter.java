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

public class ArticleDbAdapter {

	public static final String KEY_TITLE = "title";
	public static final String KEY_BODY = "body";
	public static final String KEY_URL = "url";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_PUBLISH_DATE = "publishDate";
	public static final String KEY_GUID = "guid";
	public static final String KEY_DISPENSARY_ID = "dispensary_id";

	private static final String TAG = "ArticleDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/**
	 * Articles table name
	 */
	private static final String DATABASE_TABLE = "articles";

	private final Context mCtx;

	public ArticleDbAdapter(Context ctx) {
		this.mCtx = ctx;
	}

	/**
	 * Open article database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialization call)
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public synchronized ArticleDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Close the database session
	 */
	public synchronized void close() {
		mDb.close();
		mDb = null;
		mDbHelper.close();
		mDbHelper = null;
	}

	/**
	 * Create a new article, or update the existing one with the same guid if
	 * the given publish date is newer. Returns the rowId of the article, or -1
	 * if creation failed.
	 * 
	 * @param title
	 *            the title of the article
	 * @param body
	 *            the body of the article
	 * @return rowId or -1 if failed
	 */
	public synchronized long createOrUpdateArticle(String title, String body, URL url, Date publishDate, String guid) {
		long articleId;
		Cursor c = fetchArticleByUID(guid);
		if (c.getCount() == 1) {
			// Existing article, update if new
			articleId = c.getLong(c.getColumnIndexOrThrow(KEY_ROWID));
			Date updated_at = new Date(c.getLong(c.getColumnIndexOrThrow(KEY_PUBLISH_DATE)));
			if (!publishDate.after(updated_at)) {
				Log.w(TAG, "Article with guid: " + guid + " is not new, doing nothing.");
				c.deactivate();
				c.close();
			} else {
				c.deactivate();
				c.close();
				Log.w(TAG, "Updating article with guid: " + guid);
				updateArticle(articleId, title, body, url, publishDate, guid);
			}
		} else if (c.getCount() > 1) {
			// Should not happen, clean up articles
			Log.w(TAG, "Too many articles, cleaning up");
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				deleteArticle(c.getLong(c.getColumnIndexOrThrow(KEY_ROWID)));
				c.moveToNext();
			}
			c.deactivate();
			c.close();
			articleId = createArticle(title, body, url, publishDate, guid);
		} else {
			// New article, create
			c.deactivate();
			c.close();
			Log.w(TAG, "Creating article with guid: " + guid);
			articleId = createArticle(title, body, url, publishDate, guid);
		}
		return articleId;
	}

	/**
	 * Create a new article using the title and body provided. If the article is
	 * successfully created return the new rowId for that article, otherwise
	 * return a -1 to indicate failure.
	 * 
	 * @param title
	 *            the title of the article
	 * @param body
	 *            the body of the article
	 * @return rowId or -1 if failed
	 */
	public synchronized long createArticle(String title, String body, URL url, Date publishDate, String guid) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_TITLE, title);
		initialValues.put(KEY_BODY, body);
		if (url != null) {
			initialValues.put(KEY_URL, url.toString());
		}
		initialValues.put(KEY_PUBLISH_DATE, publishDate.getTime());
		initialValues.put(KEY_GUID, guid);
		initialValues.put(KEY_DISPENSARY_ID, ((AppController) mCtx.getApplicationContext()).getData()
				.getSelectedProfileId());
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the article with the given rowId
	 * 
	 * @param rowId
	 *            id of article to delete
	 * @return true if deleted, false otherwise
	 */
	public synchronized boolean deleteArticle(long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "= ?", new String[] { Long.toString(rowId) }) > 0;
	}

	/**
	 * Delete the article with the given uid
	 * 
	 * @param uid
	 *            guid of article to delete
	 * @return true if deleted, false otherwise
	 */
	public synchronized boolean deleteArticle(String uid) {
		final AppController app = (AppController) mCtx.getApplicationContext();
		return mDb.delete(DATABASE_TABLE, KEY_GUID + "= ? AND " + KEY_DISPENSARY_ID + " = ?", new String[] { uid,
				Long.toString(app.getData().getSelectedProfileId()) }) > 0;
	}

	/**
	 * Return a Cursor over the list of all articles in the database sorted by
	 * descending publish date
	 * 
	 * @return Cursor over all articles
	 */
	public synchronized Cursor fetchAllArticles() {
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_BODY, KEY_URL, KEY_PUBLISH_DATE,
				KEY_GUID, KEY_DISPENSARY_ID }, KEY_DISPENSARY_ID + " = ?", new String[] { Long.toString(((AppController) mCtx
				.getApplicationContext()).getData().getSelectedProfileId()) }, null, null, KEY_PUBLISH_DATE + " DESC");
	}

	/**
	 * Delete all articles that are not in provided list
	 * 
	 * @param idList
	 *            uid list of articles to keep
	 * 
	 * @return the number of articles that were deleted
	 */
	public synchronized int deleteNotInList(HashSet<String> idList) {
		String uid;
		int deletedCount = 0;

		Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_GUID, KEY_DISPENSARY_ID },
				KEY_DISPENSARY_ID + " = ?", new String[] { Long.toString(((AppController) mCtx.getApplicationContext())
				.getData().getSelectedProfileId()) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		while (mCursor.isAfterLast() == false) {
			uid = mCursor.getString(mCursor.getColumnIndexOrThrow(KEY_GUID));
			if (!idList.contains(uid)) {
				if (deleteArticle(uid)) {
					deletedCount++;
				}
			}
			mCursor.moveToNext();
		}
		mCursor.deactivate();
		mCursor.close();

		return deletedCount;
	}

	/**
	 * Delete all articles that are deeper in the article list than the
	 * configured maximum number of RSS items.
	 */
	public synchronized void cleanUpArticles() {
		final AppController app = (AppController) mCtx.getApplicationContext();
		long id;

		Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_BODY, KEY_URL,
				KEY_PUBLISH_DATE, KEY_GUID, KEY_DISPENSARY_ID }, KEY_DISPENSARY_ID + " = ?",
				new String[] { Long.toString(app.getData().getSelectedProfileId()) }, null, null, KEY_PUBLISH_DATE
						+ " DESC");
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		for (int i = 0; i < app.getData().getRssMaxItems(); i++) {
			mCursor.moveToNext();
		}
		while (mCursor.isAfterLast() == false) {
			id = mCursor.getLong(mCursor.getColumnIndexOrThrow(KEY_ROWID));
			deleteArticle(id);
			mCursor.moveToNext();
		}
		mCursor.deactivate();
		mCursor.close();
	}

	/**
	 * Return a Cursor positioned at the article that matches the given rowId
	 * 
	 * @param rowId
	 *            id of article to retrieve
	 * @return Cursor positioned to matching article, if found
	 * @throws SQLException
	 *             if the query fails
	 */
	public synchronized Cursor fetchArticle(long rowId) throws SQLException {
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_BODY, KEY_URL,
				KEY_PUBLISH_DATE, KEY_GUID }, KEY_ROWID + "=?", new String[] { Long.toString(rowId) }, null, null,
				null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Return a Cursor positioned at the article that matches the given unique
	 * id
	 * 
	 * @param uid
	 *            id of article to retrieve
	 * @return Cursor positioned to matching article, if found
	 * @throws SQLException
	 *             if the query fails
	 */
	public synchronized Cursor fetchArticleByUID(String uid) throws SQLException {

		final AppController app = (AppController) mCtx.getApplicationContext();
		Cursor mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_TITLE, KEY_BODY, KEY_URL,
				KEY_PUBLISH_DATE, KEY_GUID }, KEY_GUID + " = ? AND " + KEY_DISPENSARY_ID + " = ?", new String[] { uid,
				Long.toString(app.getData().getSelectedProfileId()) }, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;

	}

	/**
	 * Update the article using the details provided. The article to be updated
	 * is specified using the rowId, and it is replaced with the provided
	 * values.
	 * 
	 * @param rowId
	 *            id of article to update
	 * @param title
	 *            value to set article title to
	 * @param body
	 *            value to set article body to
	 * @return true if the article was successfully updated, false otherwise
	 */
	public synchronized boolean updateArticle(long rowId, String title, String body, URL url, Date publishDate,
			String guid) {
		ContentValues args = new ContentValues();
		args.put(KEY_TITLE, title);
		args.put(KEY_BODY, body);
		if (url != null) {
			args.put(KEY_URL, url.toString());
		}
		args.put(KEY_PUBLISH_DATE, publishDate.getTime());
		args.put(KEY_GUID, guid);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=?", new String[] { Long.toString(rowId) }) > 0;
	}
}

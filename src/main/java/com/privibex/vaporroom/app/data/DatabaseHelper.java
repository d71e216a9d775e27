/*
 * Defines and manages the local SQLite database named "data", which holds seven tables: articles,
 * deals, events, missing_menus, motds, dispensaries and products. Every table except dispensaries
 * has a NOT NULL dispensary_id column with its own index, so rows can be filtered per dispensary.
 * The dispensaries table is indexed on its key column instead. SQLiteOpenHelper calls onCreate
 * when the file has no tables yet, and calls onUpgrade when the stored version is older than
 * DATABASE_VERSION. onUpgrade drops every table and rebuilds it through onCreate, so all cached
 * content is discarded on each schema bump.
 */
package com.privibex.vaporroom.app.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

@SuppressWarnings("deprecation")
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseHelper";

    /**
     * Existing installs never rerun onCreate, so any change to the table strings below only
     * reaches them if this number is raised, which in turn wipes all data through onUpgrade.
     */
    private static final int DATABASE_VERSION = 11;
    private static final String DATABASE_NAME = "data";
    private static final String ARTICLES_TABLE = "articles";
    private static final String EVENTS_TABLE = "events";
    private static final String MOTD_TABLE = "motds";
    private static final String DEALS_TABLE = "deals";
    private static final String MISSING_TABLE = "missing_menus";
    private static final String PRODUCTS_TABLE = "products";
	private static final String DISPENSARY_TABLE = "dispensaries";
    private static final String ARTICLES_V1 = "create table " + ARTICLES_TABLE + " (_id integer primary key autoincrement, title text, body text, url text, "
    		+ "publishDate integer, guid text, dispensary_id integer NOT NULL);";
    private static final String ARTICLES_INDEX = "CREATE INDEX idx_articles ON " + ARTICLES_TABLE + " (dispensary_id);";
    private static final String EVENTS_V1 = "create table " + EVENTS_TABLE + " (_id integer primary key autoincrement, headline text, text text, all_day integer, date integer, "
    		+ "updated_at integer,link text, key integer, dispensary_id integer NOT NULL);";
    private static final String EVENTS_INDEX = "CREATE INDEX idx_events on " + EVENTS_TABLE + " (dispensary_id);";
    private static final String MISSING_V1 = "create table " + MISSING_TABLE + " (_id integer primary key autoincrement, headline text, text text, dispensary_id integer NOT NULL);";
    private static final String MISSING_INDEX = "CREATE INDEX idx_missing_menus on " + MISSING_TABLE + " (dispensary_id);";
    private static final String MOTD_V1 = "create table " + MOTD_TABLE + " (_id integer primary key autoincrement, headline text, text text, dispensary_id integer NOT NULL);";
    private static final String MOTD_INDEX = "CREATE INDEX idx_motds on " + MOTD_TABLE + " (dispensary_id);";
    /**
     * The start, end and updated_at columns hold epoch milliseconds (callers store
     * Date.getTime()), so comparing them as integers orders them by time.
     */
    private static final String DEALS_V1 = "create table " + DEALS_TABLE + " (_id integer primary key autoincrement, key integer, version integer, disclaimer text," +
			"headline text, text text, start integer, end integer, "
    		+ "updated_at integer, thumbnail_url text, thumbnail_file text," +
			"product_id integer, product_description text, product_price text, product_long_price text, dispensary_id integer NOT NULL);";
    private static final String DEALS_INDEX = "CREATE INDEX idx_deals on " + DEALS_TABLE + " (dispensary_id);";
    /**
     * The key column here is the dispensary's own identifier, and other tables refer to it through
     * dispensary_id; it is NOT NULL so that those lookups always have a value to match.
     */
    private static final String DISPENSARY_V1 = "create table " + DISPENSARY_TABLE + " (_id integer primary key autoincrement, key integer NOT NULL, name text, address text, phone text, email text, about text, "
    		+ "updated_at integer,video text, website text, profile_url text, profile_file text, version integer, "
    		+ "image1_url text, image2_url text, image3_url text, image4_url text, image5_url text,"
    		+ "image1_file text, image2_file text, image3_file text, image4_file text, image5_file text);";
    private static final String DISPENSARY_INDEX = "CREATE INDEX idx_dispensary on " + DISPENSARY_TABLE + " (key);";
	private static final String PRODUCTS_V1 = "create table " + PRODUCTS_TABLE + " (_id integer primary key autoincrement, version integer," +
			"category text, name text, text text, price text, long_price text, sortorder integer, key integer, "
			+ "updated_at integer,thumbnail_url text, thumbnail_file text, image_url text, image_file text, dispensary_id integer NOT NULL);";
	private static final String PRODUCTS_INDEX = "CREATE INDEX idx_products on " + PRODUCTS_TABLE + " (dispensary_id);";


	
    /**
     * Package-private, so only adapters in this package can construct it; each construction passes
     * the same name and version, so every instance opens the same file.
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Each index is created right after its table because CREATE INDEX fails if the table does
        // not exist yet.
        db.execSQL(ARTICLES_V1);
        db.execSQL(ARTICLES_INDEX);
        db.execSQL(DEALS_V1);
        db.execSQL(DEALS_INDEX);
        db.execSQL(EVENTS_V1);
        db.execSQL(EVENTS_INDEX);
        db.execSQL(MISSING_V1);
        db.execSQL(MISSING_INDEX);
        db.execSQL(MOTD_V1);
        db.execSQL(MOTD_INDEX);
        db.execSQL(DISPENSARY_V1);
        db.execSQL(DISPENSARY_INDEX);
        db.execSQL(PRODUCTS_V1);
        db.execSQL(PRODUCTS_INDEX);
        
        // Records the schema version in the file header, which is what SQLiteOpenHelper compares
        // against DATABASE_VERSION on the next open.
        db.setVersion(DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        // IF EXISTS keeps the upgrade from failing when an older schema lacked one of these
        // tables; dropping a table also drops its index, so the CREATE INDEX statements in
        // onCreate do not collide.
        db.execSQL("DROP TABLE IF EXISTS " + ARTICLES_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DEALS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + EVENTS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + MISSING_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + MOTD_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + DISPENSARY_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + PRODUCTS_TABLE);
        // Rebuilds the empty tables, so the database stays usable after the upgrade, but every
        // cached row from before is gone.
        onCreate(db);
    }
}

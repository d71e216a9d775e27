/*
 * Displays a dispensary's "about" images in a Gallery and writes finished downloads back to the
 * database. onCreate reads the record key from the intent, takes the database adapter from the
 * application object and registers with the image fetcher. On each resume or configuration change,
 * fillData re-queries the record and builds one ImageField per non-null image URL column. It hands
 * these, the cursor, the fetcher and the screen size to an ImageAdapter. When an image finishes
 * downloading, onDownloaded stores it in the matching numbered slot, and onDestroy unregisters
 * from the fetcher.
 */
package com.privibex.vaporroom.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.widget.Gallery;

import com.flurry.android.FlurryAgent;
import com.privibex.vaporroom.app.data.DispensaryDbAdapter;

import java.util.ArrayList;

public class GalleryActivity extends Activity implements OnImageDownloadedListener
{
    private static final String TAG = "GalleryActivity";
    /**
     * Intent extra holding the long key of the dispensary record to show.
     */
    public static final String KEY_KEY = "key";

    /**
     * These names travel in each ImageField and come back in ImageData, letting onDownloaded map a
     * download to slot 1 to 5.
     */
    private static final String FILE_IMAGE1 = "about/image1";
	private static final String FILE_IMAGE2 = "about/image2";
	private static final String FILE_IMAGE3 = "about/image3";
	private static final String FILE_IMAGE4 = "about/image4";
	private static final String FILE_IMAGE5 = "about/image5";

    private ImageFetcher           mFetcher;

    private Cursor                 mCursor;
    private long                   mKey;
    private Gallery                mGallery;
    
    private DispensaryDbAdapter    mDbHelper;  
    private ArrayList<ImageField>  mImages;
    
    @Override
    protected void onDestroy()
    {
		super.onDestroy();
        mGallery.setSelection(-1, false);
        mGallery.destroyDrawingCache();
        mGallery = null;
        
		Log.w(TAG, "onDestroy");
        // Unregisters the listener added in onCreate so later downloads are no longer delivered to
        // this destroyed activity.
        mFetcher.removeListener(this);
        System.gc();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		Log.w(TAG, "onCreate");
		setContentView(R.layout.gallery);

        mGallery = (Gallery) findViewById(R.id.gallery);

        // May be null; fillData and onDownloaded both return early in that case.
        mDbHelper = ((AppController)getApplicationContext()).getDispensaryDbAdapter();
    	mFetcher = ImageFetcher.GetInstance();
        mFetcher.addListener(this);

        Bundle extras = getIntent().getExtras();
        // Without extras mKey keeps its default of 0.
        if (extras != null)
        	mKey = extras.getLong(KEY_KEY);
    }

    @Override
    public void onResume()
    {
        super.onResume();
		Log.w(TAG, "onResume");
        // Re-queries on every resume so the gallery is rebuilt from the current database row.
        fillData();       
    }
    
    @Override
    protected void onRestart()
    {
    	super.onRestart();
		Log.w(TAG, "onRestart");
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
        // Paired with onEndSession in onStop, so each visible period is one analytics session.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key)); 
		Log.w(TAG, "onStart");
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
		Log.w(TAG, "onPause");
    }
    
    @Override
    protected void onStop()
    {
    	super.onStop();
        FlurryAgent.onEndSession(this);
		Log.w(TAG, "onStop");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	// Rebuilds the adapter so it receives the display width and height for the new
    	// configuration.
    	fillData();
    }

	
    // OnImageDownloadedListener
	@Override
	public void onDownloaded(ImageData imageData)
	{
		// Compares the image name against each constant, for example "about/image3" leads to
		// updateImage(recordId, file, 3); a name matching none of the five writes nothing.
		if (mDbHelper == null)
			return;
		
		if (imageData.getImageName().equals(FILE_IMAGE1))
			mDbHelper.updateImage(imageData.getRecordId(), imageData.getImageFile(), 1);

		if (imageData.getImageName().equals(FILE_IMAGE2))
			mDbHelper.updateImage(imageData.getRecordId(), imageData.getImageFile(), 2);

		if (imageData.getImageName().equals(FILE_IMAGE3))
			mDbHelper.updateImage(imageData.getRecordId(), imageData.getImageFile(), 3);
		
		if (imageData.getImageName().equals(FILE_IMAGE4))
			mDbHelper.updateImage(imageData.getRecordId(), imageData.getImageFile(), 4);

		if (imageData.getImageName().equals(FILE_IMAGE5))
			mDbHelper.updateImage(imageData.getRecordId(), imageData.getImageFile(), 5);		

	}

	
	    
    /**
     * Replaces the cursor and the adapter while keeping the gallery's selected position; it is
     * called from both onResume and onConfigurationChanged.
     */
    private void fillData()
    {
    	// release the previous cursor before creating a new one
        if (mCursor != null)
        {
	    	// Stops activity management before closing, so the activity does not later try to
	    	// requery or deactivate a cursor that is already closed.
	    	stopManagingCursor(mCursor);	
	    	mCursor.deactivate();
	    	mCursor.close();
        }
        
        // The old cursor has already been closed by this point, even when no database adapter is
        // available.
        if (mDbHelper == null)
        	return;
        
       	mCursor = mDbHelper.fetchDispensaryByKey(mKey);
        startManagingCursor(mCursor);
        
        // create the array we are going to pass in, based on values of
        // 'image_url' in the table
       	mImages = new ArrayList<ImageField>();
       	
        // Each image slot is added only when its URL column is non-null, and the order is kept;
        // for example, with only image1_url and image3_url set, the list holds FILE_IMAGE1 then
        // FILE_IMAGE3, so gallery position 1 shows image 3.
        if (mCursor.getString(mCursor.getColumnIndexOrThrow("image1_url")) != null)
        {
        	mImages.add(new ImageField(0, FILE_IMAGE1,
            		   							   "image1_url",
            		   							   "image1_file",
            		   							   "key",
            		   							   "version"
            	));
        }

       	if (mCursor.getString(mCursor.getColumnIndexOrThrow("image2_url")) != null)
        {
        	mImages.add(new ImageField(0, FILE_IMAGE2,
            		   							   "image2_url",
            		   							   "image2_file",
            		   							   "key",
            		   							   "version"
            	));

        }

       	if (mCursor.getString(mCursor.getColumnIndexOrThrow("image3_url")) != null)
        {
        	mImages.add(new ImageField(0, FILE_IMAGE3,
            		   							   "image3_url",
            		   							   "image3_file",
            		   							   "key",
            		   							   "version"
            	));

        }
       	
       	if (mCursor.getString(mCursor.getColumnIndexOrThrow("image4_url")) != null)
        {
        	mImages.add(new ImageField(0, FILE_IMAGE4,
            		   							   "image4_url",
            		   							   "image4_file",
            		   							   "key",
            		   							   "version"
            	));

        }    
       	
       	if (mCursor.getString(mCursor.getColumnIndexOrThrow("image5_url")) != null)
        {
        	mImages.add(new ImageField(0, FILE_IMAGE5,
            		   							   "image5_url",
            		   							   "image5_file",
            		   							   "key",
            		   							   "version"
            	));

        }
        
       	// display size for the image adapter
        Display display = getWindowManager().getDefaultDisplay();
        // Pixel size of the default display in its current orientation, which changes after
        // rotation.
        int width = display.getWidth();
        int height = display.getHeight();
        
        // Pre-sized so toArray fills this array instead of allocating another.
        ImageField[] imageArray = new ImageField[mImages.size()];
        
        // Read before setAdapter so the same position can be restored on the new adapter, keeping
        // the user's place across resume and rotation.
        int lastSelection = mGallery.getSelectedItemPosition();
 
        mGallery.setAdapter(new ImageAdapter(getApplicationContext(),
        		                             mCursor, 
        		                             mImages.toArray(imageArray),
        									 mFetcher, width, height));
        
        mGallery.setSelection(lastSelection, false);
    }    

}

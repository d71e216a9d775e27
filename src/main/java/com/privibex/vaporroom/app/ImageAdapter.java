package com.privibex.vaporroom.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.net.MalformedURLException;
import java.net.URL;

public class ImageAdapter extends BaseAdapter {
    // The width and height of images in the gallery
    private int mWidth;
    private int mHeight;
    // The members of the gallery
    private ImageField[] mImages;
    private ImageFetcher mFetcher;
    private Cursor mCursor;
    // The context in which the gallery is used
    private Context mContext;

    // Background resource for gallery items
    int mGalleryItemBackground;


    public ImageAdapter(Context context, Cursor cursor, ImageField[] images, ImageFetcher fetcher, int width, int height) {
        mContext = context;
        mImages = images;
        mFetcher = fetcher;
        mCursor = cursor;
        mWidth = width;
        mHeight = height;

        TypedArray a = mContext.obtainStyledAttributes(R.styleable.default_gallery);
        // Index 0 of default_gallery. If the attribute is absent, 0 leaves the item with no
        // background.
        mGalleryItemBackground = a.getResourceId(0, 0);
        a.recycle();
    }

    public int getCount() {
        // One item per image field, all taken from the cursor's current row. getView never moves
        // the cursor.
        return mImages.length;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;

        if (convertView != null) {
            // Re-use an existing view, if one is supplied
            imageView = (ImageView) convertView;
        } else {
            // Otherwise create a new one
            imageView = new ImageView(mContext);
        }

        // Set on every call, since a recycled view may come from another layout.
        imageView.setLayoutParams(new Gallery.LayoutParams(mWidth, mHeight));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundResource(mGalleryItemBackground);
        // A closed cursor can't be read, so an empty image is shown.
        if(mCursor.isClosed()) {
        	imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.empty));
        } else {
            try{
            	URL imageURL = new URL(mCursor.getString(mCursor.getColumnIndexOrThrow(mImages[position].getUrlColumnName())));
                String imageFile = mCursor.getString(mCursor.getColumnIndexOrThrow(mImages[position].getFileColumnName()));
                
                long recordId = mCursor.getLong(mCursor.getColumnIndexOrThrow(mImages[position].getIdColumnName()));
                int version = mCursor.getInt(mCursor.getColumnIndexOrThrow(mImages[position].getVersionColumn()));
                ImageData data = new ImageData(recordId, mImages[position].getImageName(), version, imageURL, imageFile);
                // Gallery images are fetched without caching.
                data.doNotCache();
                mFetcher.fetchDrawableOnThread(data, imageView);
            }
            catch(MalformedURLException mue){
            	// A bad URL shows the missing-image drawable instead of fetching.
            	imageView.setImageDrawable(((AppController) mContext.getApplicationContext()).getData().getMissing());
            }
        }
        return imageView;
    }
}

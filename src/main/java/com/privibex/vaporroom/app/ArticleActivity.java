/*
 * Shows one calendar event or news article over the configured article background, chosen by the
 * type and id in the intent extras. onCreate reads the row from the matching database adapter,
 * copies two text columns into the headline and body views, and closes the cursor. The other
 * lifecycle methods log, and they open or end an analytics session on start and stop.
 */
package com.privibex.vaporroom.app;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.privibex.vaporroom.app.data.ArticleDbAdapter;
import com.privibex.vaporroom.app.data.EventDbAdapter;

public class ArticleActivity extends Activity {
	public static final String KEY_ID = "id";
	public static final String KEY_TYPE = "type";
	public static final int TYPE_CALENDAR = 1;
	public static final int TYPE_NEWS = 2;
	
	private static final String TAG = "ArticleActivity";
	
    private TextView mHeadline;
    private TextView mText;
    private ImageView mBackgroundView;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.w(TAG, "onCreate");
    	
        setContentView(R.layout.article);
        
        mHeadline = (TextView)findViewById(R.id.article_headline);
        mText = (TextView)findViewById(R.id.article_text);
        
    	AppController app = ((AppController)getApplicationContext());
        
        mBackgroundView = (ImageView)findViewById(R.id.background_article);
        mBackgroundView.setImageDrawable(app.getData().getArticleBackground());
        
        Bundle extras = getIntent().getExtras();
        if(extras != null){
        	// A missing type extra reads as 0, so anything other than TYPE_CALENDAR, including no
        	// type at all, shows a news article.
        	int type = extras.getInt(KEY_TYPE);
        	if (type == TYPE_CALENDAR) {
	            EventDbAdapter adapter = app.getEventDbAdapter();
	            // The cursor is read without moving it, so the fetch methods must return it
	            // already on the row. Event rows use the headline and text columns; article rows
	            // use title and body.
	            Cursor c = adapter.fetchEvent(extras.getLong(KEY_ID));
	
	            mHeadline.setText(c.getString(c.getColumnIndexOrThrow("headline")));
	            mText.setText(c.getString(c.getColumnIndexOrThrow("text")));
	            
	            // The activity does not manage this cursor, so it is released here right after the
	            // two reads.
	            c.deactivate();
	            c.close();
        	} else {
	            ArticleDbAdapter adapter = app.getArticleDbAdapter();
	            Cursor c = adapter.fetchArticle(extras.getLong(KEY_ID));
	
	            mHeadline.setText(c.getString(c.getColumnIndexOrThrow("title")));
	            mText.setText(c.getString(c.getColumnIndexOrThrow("body")));
	            
	            c.deactivate();
	            c.close();
        	}
        }
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	Log.w(TAG, "onDestroy");
    	
    	mHeadline = null;
    	mText = null;
    	mBackgroundView = null;
    }
    
    @Override
    protected void onRestart(){
    	super.onRestart();
    	Log.w(TAG, "onRestart");
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	
    	// Pairs with onEndSession in onStop.
    	FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
    	
    	Log.w(TAG, "onStart");
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	
    	Log.w(TAG, "onResume");
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    	
    	Log.w(TAG, "onPause");
    }
    
    @Override
    protected void onStop(){
    	super.onStop();
    	FlurryAgent.onEndSession(this);
    	
    	Log.w(TAG, "onStop");
    }
}

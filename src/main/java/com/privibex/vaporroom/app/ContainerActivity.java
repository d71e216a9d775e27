/*
 * Hosts child activities in one window through the LocalActivityManager, swapping the content view
 * between a splash, the DispensaryApp main screen and the DispensarySelectActivity screen.
 * onCreate goes to the splash-then-main sequence when the data has a default profile that
 * selectProfile accepts, and to the select screen otherwise. The splash and main start together,
 * and a STOPSPLASH message delayed by 3000 ms then shows main and destroys the splash. Each child
 * runs under a prefix plus counter, and the counter advances after that child is destroyed, so a
 * screen started again gets a new id.
 */
package com.privibex.vaporroom.app;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

public class ContainerActivity extends ActivityGroup {

	private static final int STOPSPLASH = 42;
	private static final long SPLASHTIME = 3000;

	public static final String TAG = "ContainerActivity";
	
	/**
	 * Suffixes for child ids, e.g. mainCount 0 gives "main0" and after one ShowSelectScreen the
	 * next main is "main1".
	 */
	private int mainCount = 0;
	private int splashCount = 0;
	private int selectCount = 0;
	
	private View mMainView;
	
	private String mainId() {
		return "main" + Integer.toString(mainCount);
	}

	private String splashId() {
		return "splash" + Integer.toString(splashCount);
	}
	
	private String selectId() {
		return "select" + Integer.toString(selectCount);
	}
	
	private Handler splashHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STOPSPLASH:
				callback();
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Main is shown before the splash is destroyed, and splashCount advances so the next
	 * showSplashAndLoad starts under a fresh id.
	 */
	private void callback() {
		this.setContentView(mMainView);
		getLocalActivityManager().destroyActivity(splashId(), true);
		splashCount++;
	}

	/**
	 * Main starts right away behind the splash so it loads during the delay; mMainView holds its
	 * decor view until callback shows it.
	 */
	private void showSplashAndLoad() {
		//Display the splash activity
		Intent splashIntent = new Intent(this,SplashActivity.class);
		View splashView = getLocalActivityManager()
			.startActivity(splashId(),splashIntent).getDecorView();	
        this.setContentView(splashView);
        //Now just load the Main Activity
		Intent i = new Intent(this,DispensaryApp.class);
		mMainView = getLocalActivityManager()
			.startActivity(mainId(),i).getDecorView();
        //Switch to the main view once the splash time has passed
        Message msg = new Message();
        msg.what = STOPSPLASH;
        //Set the delay
        splashHandler.sendMessageDelayed(msg,SPLASHTIME);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
	    ((AppController)getApplicationContext()).notifyOrientationChanged();
	}
	
	public void ShowSelectScreen(){
		// a splash still showing goes first, so its pending switch does not bring the old main view back
		if (splashHandler.hasMessages(STOPSPLASH)) {
			splashHandler.removeMessages(STOPSPLASH);
			callback();
		}
		Intent i = new Intent(this,DispensarySelectActivity.class);
		View selectView = getLocalActivityManager()
			.startActivity(selectId(),i).getDecorView();	
        this.setContentView(selectView);
        // The old main child is destroyed only after the select view replaces it, and mainCount
        // advances so a later LoadApp starts main under a new id.
        getLocalActivityManager().destroyActivity(mainId(), true);
        mainCount++;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG ,  "onCreate");
        AppController app = (AppController)getApplicationContext();
        app.setContainer(this);
                
        // selectProfile runs only when hasDefaultProfile is true, through short-circuit
        // evaluation.
        if (app.getData().hasDefaultProfile() &&
    			app.getData().selectProfile() ){
        	showSplashAndLoad();
        } else {
    		Intent i = new Intent(this,DispensarySelectActivity.class);
    		View selectView = getLocalActivityManager()
    			.startActivity(selectId(),i).getDecorView();	
            this.setContentView(selectView);
        }

    }  
    
    public void LoadApp(){
    	// The select child stays alive until the splash and main have been started, then is
    	// destroyed.
    	showSplashAndLoad();
    	//Remove the select Screen
    	getLocalActivityManager().destroyActivity(selectId(), true);
        selectCount++;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending splash switch so callback cannot run on a destroyed activity; clearing
        // the container undoes setContainer from onCreate.
        splashHandler.removeMessages(STOPSPLASH);
        ((AppController)getApplicationContext()).setContainer(null);
        Log.w(TAG , "onDestroy");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.w(TAG , "onRestart");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.w(TAG , "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.w(TAG , "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w(TAG , "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.w(TAG , "onStop");
    }

}

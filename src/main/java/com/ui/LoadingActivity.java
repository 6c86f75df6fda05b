/*
 * Shows a short loading screen chosen by the "from" extra and then leaves. From "Player" it waits
 * 700 ms and opens PlayerActivity, passing on the playFile extra. For any other value it waits 900
 * ms and just finishes. A full wake lock is held between onStart and onStop.
 */
package com.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.widget.TextView;

import com.android.player.PlayerActivity;
import com.jaldano.dvsonghan.R;

public class LoadingActivity extends Activity {
	Handler h;
	
	private PowerManager.WakeLock mWakeLock;  
    /**
     * The null check keeps one lock per start; releaseWakeLock nulls the field so the next onStart
     * acquires again.
     */
    private void acquireWakeLock() {  
        if (mWakeLock == null) {  
            PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);  
            mWakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, getClass().getCanonicalName());  
            mWakeLock.acquire();  
            Log.d("Morgan", "Lock acquireWakeLock 0000");
        }  
    }  
  
    private void releaseWakeLock() {  
        if (mWakeLock != null && mWakeLock.isHeld()) {  
        	Log.d("Morgan", "Lock releaseWakeLock 111");
            mWakeLock.release();  
            mWakeLock = null;  
        }  
    }   

	@Override
	protected void onStop() {
		
		super.onStop();
		releaseWakeLock();
	}
	

	@Override
	protected void onStart() {
		
		super.onStart();
		acquireWakeLock();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Callers must pass the from extra, because it is compared with equals before any other
		// check.
		String strType = getIntent().getStringExtra("from");
		
		if(strType.equals("Player")){
			setContentView(R.layout.activity_loading_player);
			h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent i = new Intent(LoadingActivity.this, PlayerActivity.class);
					i.putExtra("playFile", getIntent().getStringExtra("playFile"));
					startActivity(i);
					// Finishing here keeps this screen out of the back stack behind the player.
					finish();
					
				}				
			},700);
		}
		else{
			int time = 900;
			setContentView(R.layout.activity_loading);
			// RTSP2 and RETRY both replace the text with the connecting message; other values keep
			// the layout's own text.
			if(strType.equals("RTSP2")){
				TextView txt_switch_resolution = (TextView)findViewById(R.id.txt_switch_resolution);
				txt_switch_resolution.setText(R.string.connecting);
			}
			if(strType.equals("RETRY")){
				TextView txt_switch_resolution = (TextView)findViewById(R.id.txt_switch_resolution);
				txt_switch_resolution.setText(R.string.connecting);
			}
			h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}				
			},time);
		}
	}
}

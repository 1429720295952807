/*
 * Base activity that finishes right away when the application has no files path and listens for a
 * logout broadcast while it exists. It runs a delayed logout through StopService: resuming sends
 * the stop action, and pausing sends the start action with the current delay.
 */
package com.elvotix.free;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

@SuppressLint("Registered")
public class ExitFragmentActivity extends FragmentActivity {

	
	
	public void setCloseTime(int ct) {
		closeTime = ct;
	}
	
	public void setLongCloseTime() {
		// 30*60*1000 is 1,800,000 ms, thirty minutes.
		setCloseTime(30*60*1000);
	}
	
	public void setUsualCloseTime() {
		setCloseTime(3*60*1000);
	}
	
	
	private int closeTime=3*60*1000;

	
	private ResponseReceiver receiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// finish() does not end onCreate, so the receiver still gets registered and the unregister
		// in onDestroy stays balanced.
		if (((MyApplication)getApplication()).getPathToFiles().equals("")) {
			finish();
		}
		IntentFilter filter = new IntentFilter("com.privatvault.free.LOGOUT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new ResponseReceiver(this);
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Intent msgIntent = new Intent(this, StopService.class);
		msgIntent.putExtra(StopService.ACTION, StopService.ACTION_LOGOUT_STOP);
		startService(msgIntent);		
	}


	@Override
	protected void onPause() {
		super.onPause();
		Intent msgIntent = new Intent(this, StopService.class);
		msgIntent.putExtra(StopService.ACTION, StopService.ACTION_LOGOUT_START);
		msgIntent.putExtra(StopService.DELAY, closeTime);
		startService(msgIntent);		
		// Runs after the intent is built, so a long delay covers exactly one pause before falling
		// back to three minutes.
		setUsualCloseTime();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

}

package com.elvotix.free;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes its screen when StopService sends the logout broadcast.
 */
public class ResponseReceiver extends BroadcastReceiver {

	private Activity activity;

	public ResponseReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}

// Stand-in for the install-tracking library (com.installtracker.InstallTracker): the tracking service is
// not rebuilt, so sendTracking only logs and sends nothing.
package com.installtracker;

import android.content.Context;
import android.util.Log;

public final class InstallTracker {
    private static final String TAG = "InstallTracker";

    private InstallTracker() {
    }

    public static void sendTracking(Context context, String appKey) {
        Log.i(TAG, "sendTracking(" + appKey + ") not sent: tracking service is a stand-in");
    }
}

// Stand-in for the Logentries remote-logging client, which no registry serves: the lines go to
// android.util.Log on the device instead of to the service.
package com.logentries.android;

import android.content.Context;
import android.util.Log;

public class AndroidLogger {

    private static final String TAG = "Logentries";

    public static AndroidLogger getLogger(Context context, String token, boolean debug) {
        return new AndroidLogger();
    }

    public void debug(String message) {
        Log.d(TAG, message);
    }

    public void error(String message) {
        Log.e(TAG, message);
    }
}

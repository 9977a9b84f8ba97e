// Stand-in for the Gimbal device SDK (geofences and beacons), which no registry serves.
package com.gimbal.android;

import android.app.Application;

public class Gimbal {

    public static void setApiKey(Application application, String apiKey) {
    }
}

// Stand-in for the Gimbal device SDK. It has no event source of its own: it keeps the listeners
// that are added, and whoever plays the device hands them a beacon sighting.
package com.gimbal.android;

import java.util.ArrayList;
import java.util.List;

public class BeaconManager {

    private static final BeaconManager INSTANCE = new BeaconManager();

    private final List<BeaconEventListener> listeners = new ArrayList<BeaconEventListener>();

    public static BeaconManager getInstance() {
        return INSTANCE;
    }

    public void addListener(BeaconEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BeaconEventListener listener) {
        listeners.remove(listener);
    }

    public void startMonitoring() {
    }

    public void stopMonitoring() {
    }

    public List<BeaconEventListener> getListeners() {
        return new ArrayList<BeaconEventListener>(listeners);
    }
}

// Stand-in for the Gimbal device SDK. It has no event source of its own: it keeps the listeners
// that are added, and whoever plays the device hands them a place entry or exit.
package com.gimbal.android;

import java.util.ArrayList;
import java.util.List;

public class PlaceManager {

    private static final PlaceManager INSTANCE = new PlaceManager();

    private final List<PlaceEventListener> listeners = new ArrayList<PlaceEventListener>();

    public static PlaceManager getInstance() {
        return INSTANCE;
    }

    public void addPlaceEventListener(PlaceEventListener listener) {
        listeners.add(listener);
    }

    public void removePlaceEventListener(PlaceEventListener listener) {
        listeners.remove(listener);
    }

    public void startMonitoring() {
    }

    public void stopMonitoring() {
    }

    public List<PlaceEventListener> getListeners() {
        return new ArrayList<PlaceEventListener>(listeners);
    }
}

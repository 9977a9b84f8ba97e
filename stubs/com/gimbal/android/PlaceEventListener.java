// Stand-in for the Gimbal device SDK: called on a place entry and exit, times in milliseconds.
package com.gimbal.android;

public interface PlaceEventListener {

    void onEntry(Place place, long time);

    void onExit(Place place, long enterTime, long exitTime);
}

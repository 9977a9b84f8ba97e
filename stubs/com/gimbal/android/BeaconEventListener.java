// Stand-in for the Gimbal device SDK: called for each beacon sighting.
package com.gimbal.android;

public interface BeaconEventListener {

    void onBeaconSighting(BeaconSighting sighting);
}

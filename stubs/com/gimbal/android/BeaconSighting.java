// Stand-in for the Gimbal device SDK: one sighting of a beacon at a signal strength in dBm.
package com.gimbal.android;

public class BeaconSighting {

    private final Beacon beacon;
    private final int rssi;

    public BeaconSighting(Beacon beacon, int rssi) {
        this.beacon = beacon;
        this.rssi = rssi;
    }

    public Beacon getBeacon() {
        return beacon;
    }

    public int getRSSI() {
        return rssi;
    }
}

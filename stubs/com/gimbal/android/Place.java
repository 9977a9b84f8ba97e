// Stand-in for the Gimbal device SDK: a geofenced place.
package com.gimbal.android;

public class Place {

    private final String name;
    private final String identifier;

    public Place(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }

    public String getName() {
        return name;
    }

    public String getIdentifier() {
        return identifier;
    }
}

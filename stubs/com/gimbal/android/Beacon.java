// Stand-in for the Gimbal device SDK: a beacon, known by its name.
package com.gimbal.android;

public class Beacon {

    private final String name;

    public Beacon(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

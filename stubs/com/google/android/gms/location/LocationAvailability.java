/*
 * Plain stand-in for Google Play services location: tells whether locations can be had, which is
 * whether one of the system's location providers asked for is enabled.
 */
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}

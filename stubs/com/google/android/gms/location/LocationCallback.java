/*
 * Plain stand-in for Google Play services location: receives the updates asked for with
 * FusedLocationProviderApi.requestLocationUpdates, on the looper given there.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {

    }

    public void onLocationAvailability(LocationAvailability availability) {

    }
}

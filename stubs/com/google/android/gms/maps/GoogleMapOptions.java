// Stand-in for Google Maps' GoogleMapOptions: the map type and lite-mode flag a SupportMapFragment
// is created with.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    private int mapType = GoogleMap.MAP_TYPE_NORMAL;
    private Boolean liteMode;

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }

    public GoogleMapOptions liteMode(boolean enabled) {
        this.liteMode = enabled;
        return this;
    }

    public int getMapType() {
        return mapType;
    }

    public Boolean getLiteMode() {
        return liteMode;
    }
}

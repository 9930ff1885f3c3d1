/*
 * Plain stand-in for the Google Maps SDK: a latitude and longitude box. Its longitudes may span
 * the antimeridian, so west of the box can be a larger number than east.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The middle of the box, halfway between its west and east edges going eastward.
     */
    public LatLng getCenter() {
        double latitude = (southwest.latitude + northeast.latitude) / 2;
        double west = southwest.longitude;
        double east = northeast.longitude;

        if (west <= east)
            return new LatLng(latitude, (west + east) / 2);

        return new LatLng(latitude, (west + east + 360.0) / 2);
    }

    /**
     * Grows a box around the points included, starting from the first one.
     */
    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY;
        private double north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN;
        private double east = Double.NaN;

        /**
         * Takes in the point by growing the box eastward or westward, whichever grows it less.
         */
        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);

            double longitude = point.longitude;

            if (Double.isNaN(west)) {
                west = longitude;
                east = longitude;
            } else if (!containsLongitude(longitude)) {
                if (eastwardDegrees(east, longitude) < eastwardDegrees(longitude, west))
                    east = longitude;
                else
                    west = longitude;
            }

            return this;
        }

        /**
         * @throws IllegalStateException when no point was included.
         */
        public LatLngBounds build() {
            if (Double.isNaN(west))
                throw new IllegalStateException("No points included.");

            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }

        private boolean containsLongitude(double longitude) {
            if (west <= east)
                return west <= longitude && longitude <= east;

            return west <= longitude || longitude <= east;
        }

        /**
         * Degrees travelled eastward from one longitude to the other, in [0, 360).
         */
        private static double eastwardDegrees(double from, double to) {
            return ((to - from) % 360.0 + 360.0) % 360.0;
        }
    }
}

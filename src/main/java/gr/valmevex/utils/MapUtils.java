package gr.valmevex.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class MapUtils {
    private static final String TAG = MapUtils.class.getSimpleName();

    private MapUtils() {

    }

    /**
     * Converts meters to latitude degrees.
     */
    private static double metersToLatDegrees(double meters) {
        // Arc length over radius gives radians. Example: 460 m comes to about 0.00414 degrees.
        return Math.toDegrees(meters / 6.366198E6);
    }

    /**
     * Converts meters to longitude degrees at the given latitude.
     */
    private static double metersToLngDegrees(double meters, double lat) {
        // A degree of longitude shrinks with the cosine of the latitude, so the same distance
        // needs more degrees away from the equator; the value becomes unbounded near the poles.
        return Math.toDegrees(meters / (6.366198E6 * Math.cos(Math.toRadians(lat))));
    }

    /**
     *  Offsets a LatLng coordinate to a North & East offset in meters
     */
    private static LatLng offsetLatLng(LatLng src, double northOffsetMeters, double eastOffsetMeters) {
        double lngDegreesOfMeters = metersToLngDegrees(eastOffsetMeters, src.latitude);
        double latDegreesOfMeters = metersToLatDegrees(northOffsetMeters);
        return new LatLng(src.latitude + latDegreesOfMeters, src.longitude + lngDegreesOfMeters);
    }

    /**
     * Creates a 32x48 dp marker icon from a drawable resource.
     *
     * @param context   The context used to load the drawable.
     * @param resId     The drawable resource id.
     * @return          The marker icon.
     */
    public static BitmapDescriptor createMarkerIcon(Context context, int resId) {
        // Uses the system's display density rather than the given context's, to turn 32x48 dp into
        // pixels.
        float density = Resources.getSystem().getDisplayMetrics().density;
        Drawable icon = ContextCompat.getDrawable(context, resId);
        // The bounds match the bitmap size so the drawable fills the whole icon.
        icon.setBounds(0, 0, (int)(32 * density), (int)(48 * density));

        Bitmap bitmap = Bitmap.createBitmap((int)(32 * density), (int)(48 * density), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    /**
     *  Extends the bounds by 460 meters in every direction around their current center
     */
    public static void includeRadius(LatLngBounds.Builder latLngBoundsBuilder) {
        // Builds the current bounds to find their center, so the builder must already contain at
        // least one point.
        LatLng center = latLngBoundsBuilder.build().getCenter();

        double latMetersOffset = 460;
        double lngMetersOffset = 460;

        LatLng northeast = offsetLatLng(center, latMetersOffset, lngMetersOffset);
        LatLng southwest = offsetLatLng(center, -latMetersOffset, -lngMetersOffset);

        // Including both corners grows the bounds to at least a 920 m square around the center.
        latLngBoundsBuilder.include(southwest);
        latLngBoundsBuilder.include(northeast);
    }
}

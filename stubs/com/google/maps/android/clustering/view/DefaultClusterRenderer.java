// Stand-in for maps-utils' DefaultClusterRenderer: adds one marker per item to the map, letting
// subclasses fill in each marker's options in onBeforeClusterItemRendered, and remembers which
// marker shows which item. Clusters are never formed.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Map<Marker, T> markerItems = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {

    }

    /**
     * Called by ClusterManager.cluster(): removes this renderer's markers and adds one per item.
     */
    public void renderItems(Collection<T> items) {
        for (Marker marker : markerItems.keySet()) {
            marker.remove();
        }
        markerItems.clear();

        for (T item : items) {
            MarkerOptions markerOptions = new MarkerOptions().position(item.getPosition());
            onBeforeClusterItemRendered(item, markerOptions);
            markerItems.put(map.addMarker(markerOptions), item);
        }
    }

    public T getClusterItem(Marker marker) {
        return markerItems.get(marker);
    }
}

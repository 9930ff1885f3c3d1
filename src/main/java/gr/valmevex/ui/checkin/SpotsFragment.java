/*
 * Shows a paged list of nearby places beside a map that clusters the same places as markers.
 * onCreateView builds the list, the location-permission checker and the map fragment, and onResume
 * registers with LocationTracker and loads the first page when the list is empty. refreshSpots and
 * loadNextPage start a NearbyStoresTask whose LoadCallback fills the adapter and markers, then
 * ends the matching spinner. The request, page and endReached fields are shared between these
 * paths, which lock on the fragment. Markers are only drawn once onMapLoaded sets mapReady, and it
 * replays the spots already in the adapter.
 */
package gr.valmevex.ui.checkin;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.malinskiy.superrecyclerview.OnMoreListener;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import gr.valmevex.AccountManager;
import gr.valmevex.Callback;
import gr.valmevex.LocationTracker;
import gr.valmevex.R;
import gr.valmevex.error.TokenExpiredException;
import gr.valmevex.model.PlaceRecord;
import gr.valmevex.network.task.NearbyStoresTask;
import gr.valmevex.ui.activities.MainActivity;
import gr.valmevex.ui.adapters.SpotAdapter;
import gr.valmevex.utils.MapUtils;
import gr.valmevex.utils.Navigator;
import gr.valmevex.utils.PermissionUtils;
import gr.valmevex.utils.PermissionChecker;

import java.util.List;

/**
 * The host must be MainActivity, which onAttach enforces and getMainActivity relies on; the
 * fragment is its own map-ready, map-loaded, location and availability listener.
 */
public class SpotsFragment extends BaseFragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, LocationTracker.LocationListener, LocationTracker.AvailabilityListener{
    private static final String TAG = SpotsFragment.class.getSimpleName();

    //MAP
    private GoogleMap map;
    /**
     * Set only by onMapLoaded and cleared by addMapFragment before a new map is requested; while
     * false, replaceMarkers and appendMarkers change nothing on the map.
     */
    private boolean mapReady;
    /**
     * Null until onMapReady, which builds a new manager for each new map.
     */
    private ClusterManager<SpotItem> clusterManager;
    /**
     * Camera bounds shared across pages: replaceMarkers starts a new builder, while appendMarkers
     * keeps adding to it, so the camera widens to cover every loaded page.
     */
    LatLngBounds.Builder bounds;

    //ADAPTER
    private SpotAdapter spotsAdapter;
    //CLICK
    private SpotClickListener spotClickListener;
    /**
     * Starts at (0,0) from onCreateView and is replaced only when a fix is more than 100 meters
     * away.
     */
    private Location lastLocation;
    /**
     * Set when a page comes back empty and cleared by refreshSpots; while true, loadNextPage only
     * hides the spinner.
     */
    private boolean endReached;
    private PermissionChecker permissionHelper;
    private CoordinatorLayout cameraContainer;
    private SuperRecyclerView spotsList;
    /**
     * The request in flight, or null; finishRefresh and finishLoadMore clear it only if it is
     * still the task that just ended.
     */
    private NearbyStoresTask spotsRequest;

    /**
     * One-based page number: a refresh sets it to 1, loadNextPage raises it before sending, and a
     * failed next-page load lowers it again.
     */
    private int page;

    /**
     * Wraps a record for the cluster manager, building a new LatLng from its coordinates on every
     * getPosition call.
     */
    private class SpotItem implements ClusterItem {
        private PlaceRecord spot;

        public SpotItem(PlaceRecord spot) {
            this.spot = spot;
        }

        @Override
        public LatLng getPosition() {
            return new LatLng(spot.getLatitude(), spot.getLongitude());
        }

        public PlaceRecord getSpot() {
            return spot;
        }
    }


    private class ClusterClickListener implements ClusterManager.OnClusterClickListener<SpotItem> {
        @Override
        public boolean onClusterClick(Cluster<SpotItem> cluster) {
            // Zooms so that every member of the clicked cluster fits on screen, using the same
            // padding dimension as the marker methods.
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (ClusterItem item : cluster.getItems()) {
                builder.include(item.getPosition());
            }
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
                    (int) getResources().getDimension(R.dimen.spots_zoom_padding)));

            // Returning true marks the click as handled by this listener.
            return true;
        }
    }

    private class InfoWindowClickListener implements ClusterManager.OnClusterItemInfoWindowClickListener<SpotItem> {
        @Override
        public void onClusterItemInfoWindowClick(SpotItem spotItem) {
            // An info window click opens the same details screen as a list row click.
            Navigator.openSpotDetails(getActivity(), spotItem.getSpot(), 1);
        }
    }

    public class SpotRenderer extends DefaultClusterRenderer<SpotItem> {

        public SpotRenderer(Context context, GoogleMap map, ClusterManager<SpotItem> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterItemRendered(SpotItem spotItem, MarkerOptions markerOptions) {
            // getActivity is null once the fragment is detached, so title, snippet and icon are
            // set only while added; otherwise the options go on unchanged.
            if (isAdded()) {
                BitmapDescriptor marker = MapUtils.createMarkerIcon(getActivity(), R.drawable.ic_poi);
                markerOptions.title(spotItem.getSpot().getName());
                markerOptions.snippet(spotItem.getSpot().getPhone());
                markerOptions.icon(marker);
            }
            // The options filled in above are passed on to the default renderer.
            super.onBeforeClusterItemRendered(spotItem, markerOptions);
        }
    }

    /**
     * The refresh flag chooses between replacing the list and markers and appending to them, and
     * which spinner to end.
     */
    private class LoadCallback implements Callback<List<PlaceRecord>> {
        private boolean refresh;

        public LoadCallback(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        public void onFailure(Exception e) {
            // Every failure shows the toast; only a failure whose cause is TokenExpiredException
            // also ends the session.
            showShortToast(R.string.spots_error_request);
            if (e.getCause() instanceof TokenExpiredException) {
                handleSessionExpired();
            }
            if (refresh) {
                finishRefresh();
            } else {
                // Undoes the increment made in loadNextPage, so the same page is asked for again:
                // a failed page 3 leaves page at 2, and the next load requests 3.
                page--;
                finishLoadMore();
            }
        }

        @Override
        public void onSuccess(List<PlaceRecord> list) {
            // An empty page marks the end but is still applied, so an empty refresh clears the
            // list and all markers and leaves the camera where it was.
            if (list.isEmpty()) {
                endReached = true;
            }
            if (refresh) {
                setSpots(list);
                replaceMarkers(list);
                finishRefresh();
            } else {
                appendSpots(list);
                appendMarkers(list);
                finishLoadMore();
            }
        }
    }

    private class SpotClickListener implements SpotAdapter.OnSpotClickListener {
        @Override
        public void onSpotClick(PlaceRecord spot) {
            Navigator.openSpotDetails(getActivity(), spot, 1);
        }
    }

    /**
     * Like every adapter and map update from the callback, this goes through runIfAdded.
     */
    private void setSpots(final List<PlaceRecord> spots) {
        runIfAdded(new Runnable() {
            @Override
            public void run() {
                spotsAdapter.setSpots(spots);
            }
        });
    }

    private void appendSpots(final List<PlaceRecord> spots) {
        runIfAdded(new Runnable() {
            @Override
            public void run() {
                spotsAdapter.addSpots(spots);
            }
        });
    }

    /**
     * Clears all cluster items and starts the bounds over; records without coordinates stay in the
     * list but get no marker, and if none has coordinates the camera is not moved.
     */
    private void replaceMarkers(final List<PlaceRecord> spots) {
        runIfAdded(new Runnable() {
            @Override
            public void run() {
                if (mapReady) {
                    clusterManager.clearItems();

                    bounds = new LatLngBounds.Builder();
                    boolean populated = false;
                    for (int i = 0; i < spots.size(); i++) {
                        PlaceRecord item = spots.get(i);
                        if (item.hasCoordinates()) {
                            clusterManager.addItem(new SpotItem(item));
                            bounds.include(new LatLng(item.getLatitude(), item.getLongitude()));
                            populated = true;
                        }
                    }

                    if (populated) {
                        // The bounds are passed to MapUtils.includeRadius before they are built
                        // into the camera update.
                        MapUtils.includeRadius(bounds);
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),
                                (int) getResources().getDimension(R.dimen.spots_zoom_padding)));
                    }
                }
            }
        });
    }

    /**
     * Also called from onMapLoaded with the adapter's current spots, so pages that arrived before
     * the map was ready still get markers.
     */
    private void appendMarkers(final List<PlaceRecord> spots) {
        runIfAdded(new Runnable() {
            @Override
            public void run() {
                if (mapReady) {
                    // Null when no refresh has reached the map yet, for example when onMapLoaded
                    // replays spots.
                    if (bounds == null) {
                        bounds = new LatLngBounds.Builder();
                    }

                    boolean populated = false;
                    for (int i = 0; i < spots.size(); i++) {
                        PlaceRecord spot = spots.get(i);
                        if (spot.hasCoordinates()) {
                            clusterManager.addItem(new SpotItem(spot));
                            bounds.include(new LatLng(spot.getLatitude(), spot.getLongitude()));
                            populated = true;
                        }
                    }

                    if (populated) {
                        MapUtils.includeRadius(bounds);
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(),
                                (int) getResources().getDimension(R.dimen.spots_zoom_padding)));
                    }
                }
            }
        });
    }

    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    //UI

    private void checkLocationSettings() {

        // Tracking starts only with fine location granted, but the my-location layer and the GPS
        // check below run either way.
        if (PermissionUtils.isPermissionGranted(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationTracker.getInstance().startTracking(null);
        }

        // The map is null until onMapReady.
        if (map != null) {
            map.setMyLocationEnabled(true);
        }
        // When GPS is off, the snackbar offers a shortcut to the system location settings; once it
        // is on, the snackbar is dismissed.
        if (!LocationTracker.getInstance().isGpsEnabled()) {
            showSnackbar(cameraContainer, R.string.spots_no_location_available, R.string.options, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Navigator.openLocationSettings(getActivity());
                }
            });
        } else {
            dismissSnackbar();
        }
    }

    private void showPermissionDenied() {
        showSnackbar(cameraContainer, R.string.spots_no_location_permission, R.string.options, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.openAppSettings(getActivity());
            }
        });
    }

    /**
     * Locks with loadNextPage and the finish methods so that the request field, page and
     * endReached change together.
     */
    private void refreshSpots() {
        synchronized (this) {
            spotsList.getSwipeToRefresh().setRefreshing(true);

            if (spotsRequest != null) {
                // Replacing a pending request also hides any load-more spinner it left showing.
                spotsList.setLoadingMore(false);
                spotsRequest.interruptIfPending();
            }

            Location location = LocationTracker.getInstance().getLastLocation();
            // A refresh always asks for page 1 with 10 places around the tracker's last location.
            spotsRequest = new NearbyStoresTask(AccountManager.getInstance().getAccessToken(), 1, 10, location);

            // page and endReached are reset before the request goes out, so a next-page load
            // blocked by the spinner starts from page 2 afterwards.
            page = 1;
            endReached = false;
            spotsRequest.executeAsyncWithListener(new LoadCallback(true));
        }
    }

    /**
     * When the end was reached, or a refresh is still loading the first page, the load-more
     * spinner is just hidden. Otherwise the page number goes up before the request is built, and
     * a failed request steps it back.
     */
    private void loadNextPage() {
        synchronized (this) {
            // Checking the refresh spinner keeps a next page from being requested while page 1 is
            // still loading.
            if (endReached || spotsList.getSwipeToRefresh().isRefreshing()) {
                spotsList.hideMoreProgress();
            } else {
                // A pending load is cancelled, so only one request is in flight at a time.
                if (spotsRequest != null) {
                    spotsRequest.interruptIfPending();
                }

                // With page at 1, this makes 2, and page 2 is requested with the same size of 10.
                page++;
                Location location = LocationTracker.getInstance().getLastLocation();
                spotsRequest = new NearbyStoresTask(AccountManager.getInstance().getAccessToken(), page, 10, location);
                spotsRequest.executeAsyncWithListener(new LoadCallback(false));
            }
        }
    }

    private void finishRefresh() {
        // The request current when the callback ends is captured here and compared inside the
        // Runnable, which may run later.
        final NearbyStoresTask finished = spotsRequest;
        runIfAdded(new Runnable() {
            @Override
            public void run() {
                synchronized (SpotsFragment.this) {
                    spotsList.getSwipeToRefresh().setRefreshing(false);
                    // A request started since then keeps its task, so that it can still be
                    // cancelled.
                    if (spotsRequest == finished) {
                        spotsRequest = null;
                    }
                }
            }
        });
    }

    private void finishLoadMore() {
        // Same capture and comparison as in finishRefresh, but it hides the load-more spinner
        // instead.
        final NearbyStoresTask finished = spotsRequest;
        runIfAdded(new Runnable() {
            @Override
            public void run() {
                synchronized (SpotsFragment.this) {
                    spotsList.hideMoreProgress();
                    if (spotsRequest == finished) {
                        spotsRequest = null;
                    }
                }
            }
        });
    }

    /**
     * The map fragment is looked up by tag so that calls from both onCreateView and onResume add
     * it only once; the map is asked for until it arrives, also from a fragment restored after
     * recreation. mapReady is reset before getMapAsync, because only onMapLoaded sets it again.
     */
    private void addMapFragment() {
        // The "map" tag must match the one used in the transaction below.
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag("map");

        if (fragment == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.mapType(GoogleMap.MAP_TYPE_NORMAL);
            fragment = SupportMapFragment.newInstance(options);
            getChildFragmentManager().beginTransaction().replace(R.id.container_map, fragment, "map").commit();
        }
        // Once a map has arrived, later calls from onResume do not ask for it again.
        if (map == null) {
            mapReady = false;
            fragment.getMapAsync(this);
        }
    }

    /**
     * Re-authentication is flagged at once, but the activity is only told to restart while the
     * fragment is added.
     */
    private void handleSessionExpired() {
        AccountManager.getInstance().setReauthRequired();
        runIfAdded(new Runnable() {
            @Override
            public void run() {
                getMainActivity().restartIfSessionChanged();
            }
        });
    }

    @Override
    public void onMapLoaded() {
        // From here on markers may be drawn, and the spots already in the adapter are added to the
        // map.
        mapReady = true;
        appendMarkers(spotsAdapter.getSpots());
    }

    @Override
    public void onLocationChanged(Location location) {
        // Reload only after the user has moved more than 100 meters
        if (location.distanceTo(lastLocation) > 100) {
            this.lastLocation = location;
            refreshSpots();
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {

        synchronized (this) {
            // onCreateView and onResume may both have asked for the same map.
            if (this.map == map) {
                return;
            }
            // The map is kept so that a second callback for it returns early above.
            this.map = map;

            // The map's camera, marker and info window listeners are all handed to the cluster
            // manager, which reclusters on camera changes and routes clicks to the listeners set
            // here.
            clusterManager = new ClusterManager<>(getActivity(), map);
            clusterManager.setOnClusterClickListener(new ClusterClickListener());
            clusterManager.setOnClusterItemInfoWindowClickListener(new InfoWindowClickListener());
            clusterManager.setRenderer(new SpotRenderer(getActivity(), map, clusterManager));

            map.setOnCameraChangeListener(clusterManager);
            map.setOnMarkerClickListener(clusterManager);
            map.setOnInfoWindowClickListener(clusterManager);
            // The loaded callback is what sets mapReady and draws the first markers.
            map.setOnMapLoadedCallback(this);
        }
    }

    /**
     * Only the adapter's copy of the place is updated; the map markers are left as they are.
     */
    public void updateSpot(PlaceRecord spot, int value) {
        spotsAdapter.setSpotPoints(spot, value);
    }

    @Override
    public void onAvailabilityChanged(boolean available) {
        // Any change in location availability rechecks tracking, the my-location layer and the GPS
        // snackbar.
        checkLocationSettings();
    }

    public void addSpotPoints(PlaceRecord spot, int points) {
        spotsAdapter.addSpotPoints(spot, points);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Row clicks are only handled while resumed; onPause removes the listener.
        spotsAdapter.setOnItemClickListener(spotClickListener);

        LocationTracker.getInstance().addLocationListener(this);
        LocationTracker.getInstance().addAvailabilityListener(this);
        // Request code 5 goes to the permission checker, whose result arrives through
        // onRequestPermissionsResult.
        permissionHelper.checkFromFragment(this, 5);

        // A list that already holds places is kept on resume, so loaded pages survive a pause.
        if (spotsAdapter.getItemCount() == 0) {
            refreshSpots();
        }

        // Asks for the map again if it has not arrived yet.
        addMapFragment();
    }

    @Override
    public void onPause() {
        super.onPause();

        LocationTracker.getInstance().removeAvailabilityListener(this);
        LocationTracker.getInstance().removeLocationListener(this);
        // Tracking stops on pause and starts again from checkLocationSettings once permission is
        // confirmed.
        LocationTracker.getInstance().stopTracking(null);

        spotsAdapter.setOnItemClickListener(null);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any other host fails at attach time rather than at the MainActivity cast.
        if (!(context instanceof MainActivity)) {
            throw new IllegalStateException("SpotsFragment accepts only MainActivity as its parent.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_spots, container, false);

        cameraContainer = view.findViewById(R.id.container_camera);
        // A new adapter comes with every view creation, so the list starts empty and onResume
        // loads page 1.
        spotsAdapter = new SpotAdapter(getActivity());
        spotClickListener = new SpotClickListener();
        spotsList = view.findViewById(R.id.list);
        spotsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        spotsList.setRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshSpots();
            }
        });
        // The 1 is the item threshold given to SuperRecyclerView for asking for more.
        spotsList.setupMoreListener(new OnMoreListener() {
            @Override
            public void onMoreAsked(int overallItemsCount, int itemsBeforeMore, int maxLastVisiblePosition) {
                loadNextPage();
            }
        }, 1);
        spotsList.setAdapter(spotsAdapter);

        // Granting the permission runs the location settings check; denying it shows a snackbar
        // that opens the app settings.
        permissionHelper = new PermissionChecker.Builder(getActivity())
                .setPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .setRationaleTitle(R.string.spots_permission_location_rationale_title)
                .setRationaleMessage(R.string.spots_permission_location_rationale_desc)
                .setRationaleAction(R.string.spots_permission_location_rationale_action)
                .setGrantedListener(new PermissionChecker.PermissionGrantedListener() {
                    @Override
                    public void onPermissionGranted() {
                        checkLocationSettings();
                    }
                })
                .setDeniedListener(new PermissionChecker.PermissionDeniedListener() {
                    @Override
                    public void onPermissionDenied() {
                        showPermissionDenied();
                    }
                })
                .build();

        // The provider string is only a label on this placeholder location used for the 100-meter
        // comparison.
        lastLocation = new Location("Google");
        lastLocation.setLatitude(0);
        lastLocation.setLongitude(0);

        // Adds the map fragment as soon as the view exists; onResume repeats the call, and the tag
        // lookup keeps it to one fragment.
        addMapFragment();

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what triggers the checker's granted or denied listener.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

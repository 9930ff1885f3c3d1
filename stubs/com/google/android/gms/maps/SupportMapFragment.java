// Stand-in for Google Maps' SupportMapFragment: a support-library Fragment whose view is an empty
// FrameLayout. It owns one GoogleMap and hands it to getMapAsync callbacks on the main thread once
// the fragment is created. Its options live in the arguments, so a recreated fragment keeps them.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private static final String ARG_MAP_TYPE = "MapType";
    private static final String ARG_LITE_MODE = "LiteMode";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private GoogleMap map;

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        Bundle args = new Bundle();
        args.putInt(ARG_MAP_TYPE, options.getMapType());
        if (options.getLiteMode() != null) {
            args.putBoolean(ARG_LITE_MODE, options.getLiteMode());
        }
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Before the fragment is created the callback waits; afterwards it is posted at once.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pendingCallbacks.add(callback);
        } else {
            postMapReady(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        final GoogleMap readyMap = map;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(readyMap);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (map == null) {
            Bundle args = getArguments();
            int mapType = args != null ? args.getInt(ARG_MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL) : GoogleMap.MAP_TYPE_NORMAL;
            map = new GoogleMap(mapType);
        }
        for (OnMapReadyCallback callback : pendingCallbacks) {
            postMapReady(callback);
        }
        pendingCallbacks.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map.setLoaded();
    }
}

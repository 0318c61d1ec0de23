// Stand-in for com.google.android.gms.maps.MapFragment (Play services maps): an android.app.Fragment whose view is a MapView.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private MapView mapView;
    private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

    public static MapFragment newInstance() {
        return new MapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        for (OnMapReadyCallback callback : pending)
            mapView.getMapAsync(callback);
        pending.clear();
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
    }

    /** Before the fragment has its view the callback waits for it. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (mapView != null)
            mapView.getMapAsync(callback);
        else
            pending.add(callback);
    }
}

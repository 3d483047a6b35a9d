/*
 * Stand-in for Google Maps' com.google.android.gms.maps.MapFragment (see README): it hosts the
 * stand-in GoogleMap's plain view.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Creates a new map in each onCreateView and stops its location updates in onDestroyView.
 */
public class MapFragment extends Fragment {
    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(inflater.getContext());
        return mMap.getView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap.setMyLocationEnabled(false);
    }

    public GoogleMap getMap() {
        return mMap;
    }
}

// Stand-in for Google Play services maps (com.google.android.gms.maps.MapFragment): the fragment that
// holds a map. There is no map renderer here: its view is blank, and a tap on it goes to the map, which
// finds the marker under it.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        // Any ACTION_UP, even one ending a drag, counts as a tap here; the real map pans and zooms
        // on gestures.
        view.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && map != null) {
                map.tap(event.getX(), event.getY());
            }
            return true;
        });
        return view;
    }

    /** Hands the map to the callback on the main thread, as the real fragment does once the map is ready. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}

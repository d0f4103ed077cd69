/*
 * Stand-in for the Google Maps SDK's SupportMapFragment (its client needs Google Play services,
 * which can't be had here): its view is a plain map area, and getMapAsync hands the GoogleMap of
 * that area to the callback once the view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private OnMapReadyCallback callback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapArea = new FrameLayout(inflater.getContext());
        mapArea.setBackgroundColor(0xFFAAD3DF);
        map = new GoogleMap(mapArea);
        deliver();
        return mapArea;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // A second call before delivery replaces the first callback, which then never fires; the
        // SDK calls every callback it is given.
        this.callback = callback;
        deliver();
    }

    private void deliver() {
        if (map == null || callback == null)
            return;
        final OnMapReadyCallback ready = callback;
        callback = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready.onMapReady(map);
            }
        });
    }
}

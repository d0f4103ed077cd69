/*
 * Stand-in for the Google Maps SDK's OnMapReadyCallback (its client needs Google Play services,
 * which can't be had here): only what the app calls.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

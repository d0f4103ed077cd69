/*
 * Stand-in for the Google Maps SDK's GoogleMap (its client needs Google Play services, which
 * can't be had here). It draws no tiles: the map area is a plain view, a tap on it is turned into
 * a LatLng around the camera's target at the camera's zoom (Web Mercator scale, 256 px tiles),
 * and a marker's info window is the adapter's view shown over the area.
 */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final FrameLayout mapArea;
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener onMapClickListener;
    private View infoWindow;
    private boolean myLocationEnabled = false;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;

    GoogleMap(FrameLayout mapArea) {
        this.mapArea = mapArea;
        mapArea.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every touch release is a tap, drags included; in the SDK a drag pans the camera
                // and fires no click.
                if (event.getAction() == MotionEvent.ACTION_UP && onMapClickListener != null)
                    onMapClickListener.onMapClick(toLatLng(event.getX(), event.getY()));
                return true;
            }
        });
    }

    private LatLng toLatLng(float x, float y) {
        double degreesPerPixel = 360 / (256 * Math.pow(2, zoom));
        // Latitude scales linearly here, while the SDK's Mercator projection stretches it away
        // from the equator, so taps far from the centre differ from the SDK's.
        double latitude = target.latitude - (y - mapArea.getHeight() / 2f) * degreesPerPixel;
        double longitude = target.longitude + (x - mapArea.getWidth() / 2f) * degreesPerPixel;
        latitude = Math.max(-85, Math.min(85, latitude));
        longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        return new LatLng(latitude, longitude);
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /**
     * Throws SecurityException without a location permission, as the SDK does.
     */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = mapArea.getContext();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
    }

    /**
     * The newest last known location of the GPS and network providers, or null while my-location
     * is off or there is no fix.
     */
    public Location getMyLocation() {
        if (!myLocationEnabled)
            return null;
        LocationManager locationManager = (LocationManager) mapArea.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime()))
                newest = location;
        }
        return newest;
    }

    /**
     * Jumps at once and calls onFinish on this thread, ignoring durationMs; the SDK animates over
     * that time and calls onFinish when the animation ends.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        target = update.target;
        zoom = update.zoom;
        if (callback != null)
            callback.onFinish();
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, this);
    }

    /**
     * The stand-in's own hook for Marker.showInfoWindow: shows the adapter's view for the marker
     * over the map area, in place of the one shown before. The camera centres on the marker, so
     * the window sits above the centre.
     */
    public void showInfoWindow(Marker marker) {
        clear();
        View view = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (view == null && infoWindowAdapter != null)
            view = infoWindowAdapter.getInfoContents(marker);
        // Without an adapter view nothing shows, where the SDK shows its default window of title
        // and snippet.
        if (view == null)
            return;
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        params.bottomMargin = mapArea.getHeight() / 2;
        mapArea.addView(view, params);
        infoWindow = view;
    }

    public void clear() {
        // Only the info window goes; the SDK's clear also removes all markers and shapes.
        if (infoWindow != null)
            mapArea.removeView(infoWindow);
        infoWindow = null;
    }
}

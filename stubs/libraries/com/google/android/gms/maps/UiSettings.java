/*
 * Stand-in for the Google Maps SDK's UiSettings: the map area draws no controls, so the setting is
 * only kept.
 */
package com.google.android.gms.maps;

public class UiSettings {

    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        // Only stored; no button is drawn either way, unlike the SDK, which shows or hides its
        // my-location button.
        myLocationButtonEnabled = enabled;
    }
}

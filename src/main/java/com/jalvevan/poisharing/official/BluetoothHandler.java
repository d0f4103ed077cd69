/*
 * Lazily creates one BluetoothCentralManager on the first getInstance call and returns the same
 * holder on every later call.
 */
package com.jalvevan.poisharing.official;

import android.content.Context;

import com.welie.blessed.BluetoothCentralManager;

/**
 * Holds the app's one BLESSED central manager.
 */
public class BluetoothHandler {

    private static BluetoothHandler instance = null;

    public BluetoothCentralManager central;

    private BluetoothHandler(Context context) {
        central = new BluetoothCentralManager(context);
    }

    public static synchronized BluetoothHandler getInstance(Context context) {
        if (instance == null) {
            // Built from the application context, so the manager is not tied to whichever activity
            // asked first; contexts passed on later calls are ignored.
            instance = new BluetoothHandler(context.getApplicationContext());
        }
        return instance;
    }
}

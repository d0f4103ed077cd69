/*
 * Stand-in for BLESSED's BluetoothCentralManager (the BLESSED library is not served here): only
 * what the app calls.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothCentralManager {

    private final BluetoothAdapter bluetoothAdapter;

    /**
     * BLESSED's constructor also takes a callback and a handler; this one takes neither.
     */
    public BluetoothCentralManager(Context context) {
        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * The peripheral for the adapter's remote device of this address.
     */
    public BluetoothPeripheral getPeripheral(String peripheralAddress) {
        return new BluetoothPeripheral(bluetoothAdapter.getRemoteDevice(peripheralAddress));
    }
}

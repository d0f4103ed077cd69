/*
 * Pairs a scanned BluetoothDevice with a signal strength: the device is fixed at construction,
 * while setRssi lets a later sighting of the same device overwrite the stored RSSI.
 */
package com.jalvevan.poisharing.official;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned device with the RSSI of its latest sighting.
 */
public class BleDevice {

    private BluetoothDevice bluetoothDevice;
    private int rssi;

    public BleDevice(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}

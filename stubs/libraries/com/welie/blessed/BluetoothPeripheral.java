/*
 * Stand-in for BLESSED's BluetoothPeripheral (the BLESSED library is not served here): the remote
 * device it stands for.
 */
package com.welie.blessed;

import android.bluetooth.BluetoothDevice;

public class BluetoothPeripheral {

    private final BluetoothDevice device;

    BluetoothPeripheral(BluetoothDevice device) {
        this.device = device;
    }
}

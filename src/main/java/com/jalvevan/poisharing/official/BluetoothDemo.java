/*
 * Shares one static socket, null until some code assigns it, between the app and its tests.
 */
package com.jalvevan.poisharing.official;

import android.bluetooth.BluetoothSocket;

/**
 * Holds the classic Bluetooth socket that SendSocketService writes to.
 */
public class BluetoothDemo {

    public static BluetoothSocket mBluetoothSocket = null;
}

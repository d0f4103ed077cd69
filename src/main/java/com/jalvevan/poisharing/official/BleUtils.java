/*
 * Keeps one shared BLE session in static fields: the scan callback, the GATT callback, the chosen
 * device and the open GATT handle. The scan callback runs in one of two modes. With no address
 * saved under "addressRecord", it reports each found device by an "ADD_DEVICE" broadcast. With a
 * saved address, it picks the matching device and broadcasts "CONNECT_DEVICE". The GATT callback
 * then discovers services, checks the service and its two characteristics, and enables updates on
 * the read one; after the descriptor write it reads that characteristic. Results reach the app as
 * broadcast intents and as text gathered in the "HU_INFO" preference.
 */
package com.jalvevan.poisharing.official;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Random;
import java.util.UUID;

public class BleUtils {

    /**
     * Built lazily by getScanCallback and set back to null by disconnect(true), so the next getter
     * call builds a fresh one.
     */
    public static BluetoothAdapter.LeScanCallback mScanCallback = null;

    public static BluetoothGattCallback mGattCallback = null;

    /**
     * Set by the scan callback when the saved address matches; onConnectionStateChange ignores
     * events for any other address.
     */
    public static BluetoothDevice mDevice = null;

    /**
     * Every GATT callback overwrites this with its gatt argument, so it holds the handle from the
     * most recent event.
     */
    public static BluetoothGatt mGatt = null;

    public static Intent geoIntent = null;

    /**
     * getScanIndex sets this to a new random value; the scan callback adds one each time it
     * decides to stop.
     */
    public static int scanIndex = 0;
    /**
     * getConnectIndex sets this to a new random value; onConnectionStateChange adds one for each
     * event about the selected device.
     */
    public static int connectIndex = 0;

    // Scan: stops the scan callback from reporting further devices
    public static boolean stopScan = false;
    public static boolean startFromRoot = false;

    // UUID from Head-unit
    public static final String UUID_SERVICE = "a1ff0000-0000-2010-8090-00801a2b34cb";
    public static final String UUID_WRITE = "b3ff0000-0000-2010-8090-00801a2b34cb";
    public static final String UUID_READ = "b2ff0000-0000-2010-8090-00801a2b34cb";
    /**
     * The standard Client Characteristic Configuration descriptor, which turns notifications or
     * indications on at the remote side.
     */
    public static final String UUID_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Uses a new Random on each call and returns a value from 0 to 9999 inclusive.
     */
    public static int generateRandomIndex() {
        Random random = new Random();
        return random.nextInt(10000);
    }

    /**
     * Stores the new value so that later increments in onConnectionStateChange count up from it.
     */
    public static int getConnectIndex() {
        connectIndex = generateRandomIndex();
        return connectIndex;
    }

    public static int getScanIndex() {
        scanIndex = generateRandomIndex();
        return scanIndex;
    }

    /**
     * Checks only that both references are set, not the live link state; mGatt is set on any GATT
     * event, even one for another device.
     */
    public static boolean checkConnectionAvailability() {
        return ((mDevice != null)&&(mGatt != null));

    }

    /**
     * Passing false keeps mDevice and both callbacks, so a retry can reconnect the same device;
     * true also drops them so the getters rebuild.
     */
    public static void disconnect(boolean nullCallbackBool) {
        if (mGatt != null) {
            mGatt.close();
            mGatt = null;
        }

        if (nullCallbackBool) {
            mDevice = null;
            mScanCallback = null;
            mGattCallback = null;

        }
    }
    /**
     * The callback keeps the context from the call that built it; later contexts are ignored until
     * disconnect(true) clears it.
     */
    public static BluetoothAdapter.LeScanCallback getScanCallback(Context context) {
        if (mScanCallback == null) {
            initialScanCallback(context);
        }
        return mScanCallback;
    }

    public static BluetoothGattCallback getGattCallback(Context context) {
        if (mGattCallback == null) {
            initialGattCallback(context);
        }
        return mGattCallback;
    }

    /**
     * Clears stopScan so that a newly built callback reports devices again.
     */
    private static void initialScanCallback(Context context) {
        stopScan = false;

        mScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                // Each result that arrives after stopScan is set broadcasts STOP_SCAN again, so
                // receivers may get it several times.
                if (stopScan) {
                    ++scanIndex;
                    Intent intent = new Intent("STOP_SCAN");
                    context.sendBroadcast(intent);
                    return;
                }
                // Preferences are read on each result, so an address saved during a scan switches
                // it to reconnect mode at once.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                String addressRecord = prefs.getString("addressRecord", null);
                if (addressRecord != null) {
                    if (device != null) {
                        String addressThis = device.getAddress();
                        if (addressThis != null)
                            if (addressThis.equals(addressRecord)) {
                                // Results for the matching device can repeat before the scan ends;
                                // each one sets mDevice again and broadcasts CONNECT_DEVICE again.
                                ++scanIndex;
                                Intent intent = new Intent("STOP_SCAN");
                                context.sendBroadcast(intent);

                                mDevice = device;
                                intent = new Intent("CONNECT_DEVICE");
                                context.sendBroadcast(intent);
                            }
                    }

                } else {
                    // List mode: results without an address are skipped, and the device goes out
                    // as a parcelable extra with its rssi.
                    if (device != null)
                        if (device.getAddress() != null) {
                        Intent intent = new Intent("ADD_DEVICE");
                        intent.putExtra("device", device);
                        intent.putExtra("rssi", rssi);
                        context.sendBroadcast(intent);
                    }
                }
            }
        };
    }

    private static void initialGattCallback(Context context) {
        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                // Stored before the address check, so events for other devices also replace the
                // shared handle.
                mGatt = gatt;

                // Sent on every state change, whatever the device or state.
                Intent intent = new Intent("STOP_SCAN");
                context.sendBroadcast(intent);

                if (mGatt != null) {
                    BluetoothDevice device = mGatt.getDevice();
                    if ((device != null)&&(mDevice != null)) {
                        String addressStateChange = device.getAddress();
                        String addressThis = mDevice.getAddress();
                        // Only events for the selected device go on; all others change nothing but
                        // mGatt.
                        if (addressStateChange.equals(addressThis)) {

                            ++connectIndex;
                            Log.e("STATE", Integer.toString(newState));

                            // Other states only increment connectIndex.
                            if (newState == BluetoothProfile.STATE_CONNECTED) {

                                intent = new Intent("SCAN_PROGRESS");
                                intent.putExtra("display", true);
                                context.sendBroadcast(intent);

                                // Priority is raised before discovery; the result of
                                // discoverServices arrives in onServicesDiscovered.
                                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                gatt.discoverServices();

                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                // Keeps mDevice and the callbacks, so RETRY_MESSAGE receivers can
                                // connect the same device again with the same callback.
                                disconnect(false);
                                intent = new Intent("RETRY_MESSAGE");
                                context.sendBroadcast(intent);
                            }
                        }
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);

                mGatt = gatt;
                Intent intent;
                BluetoothGattService service;
                boolean failToConnect = false;

                // Hides the progress shown on STATE_CONNECTED, whether or not discovery went well.
                intent = new Intent("SCAN_PROGRESS");
                intent.putExtra("display", false);
                context.sendBroadcast(intent);

                if (mGatt != null) {

                    // The status argument is not checked; only a missing service or characteristic
                    // counts as failure.
                    service = mGatt.getService(UUID.fromString(UUID_SERVICE));
                    if (service == null) failToConnect = true;

                    else {

                        BluetoothGattCharacteristic writeCharacteristic =
                                service.getCharacteristic(UUID.fromString(UUID_WRITE));
                        BluetoothGattCharacteristic readCharacteristic =
                                service.getCharacteristic(UUID.fromString(UUID_READ));


                        if (writeCharacteristic == null || readCharacteristic == null) {
                            Log.e("Service Discover", "Characteristic null");
                            failToConnect = true;
                        }

                        else {

                            BluetoothGatt mGattC = mGatt;

                            // This turns on delivery to onCharacteristicChanged on the phone side;
                            // the descriptor write below asks the remote device to send.
                            mGattC.setCharacteristicNotification(readCharacteristic, true);

                            BluetoothGattDescriptor descriptor =
                                    readCharacteristic.getDescriptor(UUID.fromString(UUID_DESCRIPTOR));

                            int prop = readCharacteristic.getProperties();

                            // Indication wins when the characteristic supports it: properties with
                            // both the indicate and notify bits get ENABLE_INDICATION_VALUE.
                            if ((prop & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {

                                // With no descriptor, nothing is written, so onDescriptorWrite
                                // never runs and the first read is not started, yet success is
                                // still broadcast.
                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                    mGattC.writeDescriptor(descriptor);
                                }

                            } else {

                                if (descriptor != null) {
                                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    mGattC.writeDescriptor(descriptor);
                                }

                            }

                            // Saving the address here makes the next scan run in reconnect mode.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("addressRecord", mDevice.getAddress());
                            editor.apply();

                            intent = new Intent("CONNECTION_SUCCESS");
                            intent.putExtra("name", mDevice.getName());
                            context.sendBroadcast(intent);

                        }

                    }

                }
                else failToConnect = true;

                if (failToConnect) {
                    intent = new Intent("RETRY_MESSAGE");
                    context.sendBroadcast(intent);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);

                // The broadcast carries the characteristic's current value; status is not checked.
                mGatt = gatt;

                if (characteristic != null) {
                    byte[] value = characteristic.getValue();

                    Intent intent = new Intent("CHARACTERISTIC_WRITE");
                    intent.putExtra("value", value);
                    context.sendBroadcast(intent);
                }

                Log.e("CallBack", "onCharacteristicWrite");
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicRead(gatt, characteristic, status);

                mGatt = gatt;

                // On a failed read the intent carries no "value" extra, so receivers must handle
                // that case.
                Intent intent = new Intent("CHARACTERISTIC_READ");
                if (status == BluetoothGatt.GATT_SUCCESS)
                    intent.putExtra("value", characteristic.getValue());
                context.sendBroadcast(intent);

                Log.e("CallBack", "onCharacteristicRead");
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                super.onDescriptorWrite(gatt, descriptor, status);

                mGatt = gatt;

                // Clears the collected text so that notifications arriving after this point are
                // appended to an empty string.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("HU_INFO", "");
                editor.apply();

                // Relies on the service and read characteristic already found in
                // onServicesDiscovered.
                BluetoothGattCharacteristic characteristic =
                        mGatt.getService(UUID.fromString(UUID_SERVICE)).getCharacteristic(UUID.fromString(UUID_READ));


                // start reading the characteristic, result arrives in onCharacteristicRead
                mGatt.readCharacteristic(characteristic);

                Log.e("CallBack", "onDescriptorWrite");
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);

                mGatt = gatt;

                if (characteristic != null) {
                    // Reads the whole value as a string from offset 0; chunks join in arrival
                    // order, so "AB" and then "CD" store "ABCD".
                    String hu_data = characteristic.getStringValue(0);
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    String prefInfo = prefs.getString("HU_INFO", "");

                    // append each notification to the stored head-unit info
                    String newInfo = prefInfo + hu_data;

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("HU_INFO", newInfo);
                    editor.apply();
                }
                Log.e("CallBack", "onCharacteristicChanged");
            }
        };
    }

    /**
     * Unlike disconnect(true), this keeps both callbacks, so the getters return the same callback
     * objects afterwards.
     */
    public static void disconnect(){
        if (mGatt != null){
            mGatt.close();
            mGatt = null;
        }

        mDevice = null;
    }
}

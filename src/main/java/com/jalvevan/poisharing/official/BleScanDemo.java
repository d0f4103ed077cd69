/*
 * Offers a manual BLE test screen where each button runs one step. initial gets the adapter and
 * asks to enable Bluetooth, scan runs a legacy LE scan until a device name contains DEVICE_NAME,
 * connect opens GATT to that device, discover requests services, and write sends text in 20-byte
 * chunks to UUID_WRITE in UUID_SERVICE. Each step needs a field set by an earlier one
 * (bluetoothAdapter, mDevice, gatt) and does nothing while that field is null. Long presses log
 * the connection state or reveal the text box for a custom payload, and onDestroy stops the scan
 * and closes the connection.
 */
package com.jalvevan.poisharing.official;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BleScanDemo extends AppCompatActivity {
    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    BluetoothGatt gatt;
    BluetoothDevice mDevice;
    final int REQUEST_ENABLE_BT = 101;
    /**
     * UUID_SERVICE and UUID_WRITE locate the characteristic used by the write button.
     */
    final String UUID_SERVICE = "a1ff0000-0000-2010-8090-00801a2b34cb";
    final String UUID_READ = "b2ff0000-0000-2010-8090-00801a2b34cb";
    final String UUID_WRITE = "b3ff0000-0000-2010-8090-00801a2b34cb";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_scan_demo);

        findViewById(R.id.initial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initialBLE();
            }
        });

        findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBLEScan();
            }
        });

        View connectBtn = findViewById(R.id.connect);
        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectToDevice();
            }
        });
        connectBtn.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(gatt != null && mDevice != null){
                    List<BluetoothDevice> devices_g = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                    List<BluetoothDevice> devices_p = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
                    // The connection state is logged as its BluetoothProfile integer, for example
                    // 2 for STATE_CONNECTED.
                    int bleConnectionState = bluetoothManager.getConnectionState(mDevice, BluetoothProfile.GATT);
                    Log.e("STATE", Integer.toString(bleConnectionState));
                }
                return true;
            }
        });

        findViewById(R.id.discover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gatt != null){
                    // onServicesDiscovered only calls super. The write button depends on discovery
                    // having finished, because getService returns null before it does, and then
                    // the write returns early.
                    gatt.discoverServices();
                }
            }
        });

        final EditText dataEdit = findViewById(R.id.dataEdit);
        dataEdit.setVisibility(View.GONE);
        View viewWrite = findViewById(R.id.write);
        viewWrite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gatt != null) {
                    BluetoothGattService service = gatt.getService(UUID.fromString(UUID_SERVICE));
                    if (service == null)
                        return;
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(UUID_WRITE));
                    if (characteristic == null)
                        return;

                    // The default payload is epoch seconds, "TargetPlace" and the two integers,
                    // joined with commas.
                    String text = Long.toString(System.currentTimeMillis()/1000) + ",TargetPlace" +
                            "," + Integer.toString(121123450) + "," + Integer.toString(25123450);
                    if (dataEdit.getEditableText() != null && dataEdit.getEditableText().toString() != null && dataEdit.getEditableText().toString().length() > 0) {
                        text = dataEdit.getEditableText().toString();
                    }
                    // split the payload into 20-byte chunks for BLE writes
                    int MAX_BLE_WRITE_BUFFER_LENGTH = 20;
                    // The row count is the byte length divided by 20, rounded up. For example, 45
                    // bytes gives 3 chunks. getBytes uses the platform default charset, which is
                    // UTF-8 on Android.
                    byte[][] payloads = new byte[(int) Math.ceil((double) text.getBytes().length / MAX_BLE_WRITE_BUFFER_LENGTH)][MAX_BLE_WRITE_BUFFER_LENGTH];
                    byte[] full = text.getBytes();
                    int srcOffset = 0;
                    int destOffset;
                    for(int i=0; i<payloads.length; i++){
                        destOffset = srcOffset + MAX_BLE_WRITE_BUFFER_LENGTH;
                        // copyOfRange pads with zeros past the end of full, so every chunk is 20
                        // bytes. With 45 bytes, the third chunk is bytes 40–44 followed by 15 zero
                        // bytes.
                        payloads[i] = Arrays.copyOfRange(full, srcOffset, destOffset);
                        srcOffset = destOffset;
                    }
                    // The chunks are written in order with a 200 ms pause after each, and the
                    // result of writeCharacteristic is not checked. The pauses run on the thread
                    // handling the click, so 3 chunks keep it busy for about 600 ms.
                    for(byte[] w: payloads) {
                        characteristic.setValue(w);
                        gatt.writeCharacteristic(characteristic);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        viewWrite.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Once shown, the box stays visible, and any non-empty text in it replaces the
                // default payload.
                dataEdit.setVisibility(View.VISIBLE);
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a running scan; stopScan also makes a late scan result stop it.
        stopScan = true;
        // stopLeScan needs the same callback instance that started the scan.
        if(bluetoothAdapter != null)
            bluetoothAdapter.stopLeScan(scanCallback);
        // Disconnect and close release the client, and setting gatt to null makes later handlers
        // skip it.
        if(gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    private void initialBLE(){
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Asks the user to enable Bluetooth, but does not wait for the answer. startBLEScan uses
        // bluetoothAdapter, which is assigned only here, so scan does nothing until initial.
        if(bluetoothAdapter==null || !bluetoothAdapter.isEnabled()){
            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * Matched as a substring of the advertised name, so longer names that contain it also match.
     */
    final String DEVICE_NAME = "CAR MULTIMEDIA";
    /**
     * Starts true, is cleared by startBLEScan and is set again by onDestroy.
     */
    boolean stopScan = true;
    private void startBLEScan(){
        if(bluetoothAdapter == null)
            return;
        // The legacy scan has no timeout, so it runs until a match or onDestroy stops it.
        stopScan = false;
        bluetoothAdapter.startLeScan(scanCallback);
    }

    BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // After stopping here the method still runs on, so this result is logged and can still
            // become mDevice.
            if(stopScan)
                bluetoothAdapter.stopLeScan(this);

            String name = "NULL";
            String address = "NULL";
            // Devices with a null name are logged as "NULL" "NULL" and are never matched, even
            // when they have an address.
            if(device!=null && device.getName() !=null) {
                name = device.getName();
                if(device.getName().contains(DEVICE_NAME)) {
                    // Each matching result overwrites mDevice, so the last match before the scan
                    // actually stops is the one used.
                    mDevice = device;
                    bluetoothAdapter.stopLeScan(this);
                }
                if(device.getAddress() != null)
                    address = device.getAddress();
            }
            Log.e(name, address);
        }
    };

    private void connectToDevice(){
        if(mDevice != null){
            // An earlier connection is closed, not left open beside the new one.
            if(gatt != null)
                gatt.close();
            // autoConnect false makes a single direct attempt, and TRANSPORT_LE forces LE on
            // dual-mode devices. The callback later replaces gatt with the instance the stack
            // reports on.
            gatt = mDevice.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
    }

    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Later button handlers use whichever BluetoothGatt the latest callback delivered.
            gatt = g;
            if(isFinishing() || gatt == null)
                return;
            Log.e(Integer.toString(status), Integer.toString(newState));
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e("GATT", "connected");
            }else if ((status == 8) && (newState == BluetoothProfile.STATE_DISCONNECTED)){
                Log.e("GATT", "reconnect");
                gatt.disconnect();
                gatt.close();
                gatt.getDevice().connectGatt(getApplicationContext(), false, this);
            }else if ((status == 133) && (newState == BluetoothProfile.STATE_DISCONNECTED)){
                Log.e("GATT", "reconnect");
                gatt.disconnect();
                gatt.close();
                gatt.getDevice().connectGatt(getApplicationContext(), false, this);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Logs the characteristic's current value decoded from offset 0, so a padded final
            // chunk shows its trailing zero bytes.
            Log.e("WRITE", characteristic.getStringValue(0));
        }
    };
}

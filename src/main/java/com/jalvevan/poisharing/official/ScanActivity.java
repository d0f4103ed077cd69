/*
 * Lets the user find and connect to a Bluetooth LE device advertising the name CAR MULTIMEDIA. It
 * connects either automatically, when a saved address record exists, or after a manual scan and
 * selection. It shares state with BleUtils through static fields: mDevice holds the chosen device,
 * mGatt the connection and stopScan the scan flag, while ten-second timers compare scanIndex and
 * connectIndex to decide whether to offer a retry dialog. Receivers for six app-local broadcasts,
 * registered in onCreate and unregistered in onDestroy, drive the device list, progress overlay,
 * retry dialog and closing. checkBLE must run before any scan, because it is what assigns
 * bluetoothAdapter.
 */
package com.jalvevan.poisharing.official;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;

public class ScanActivity extends AppCompatActivity {

    /**
     * Overlay shown while an auto-connect or a connection attempt runs; SCAN_PROGRESS broadcasts
     * can also show or hide it.
     */
    View progressFrame;

    View aboutBtn;
    View scanBtn;
    /**
     * Panel holding the result list; startBLEScan shows it, and stopBLEScan and the cancel button
     * hide it.
     */
    View scanBoard;

    View connect;
    View cancel;

    ListView scanListView;
    DeviceAdapter deviceAdapter;

    /**
     * The single dialog shown by showDialogMessage; each new message dismisses the one held here
     * first, and every button handler dismisses it through this field.
     */
    Dialog settingsDialog;

    /**
     * Action for the Retry button of the connection-failed dialog; showRetryMessage picks which
     * dialog variants to show by which of the two listeners below is non-null.
     */
    interface ConnectRetryListener {
        public void onRetry();
    }
    ConnectRetryListener manualConnectRetryListener;
    ConnectRetryListener autoConnectRetryListener;



    /**
     * Matched in onActivityResult to recognise the answer to the Bluetooth enable prompt.
     */
    final int REQUEST_ENABLE_BT = 101;
    BluetoothManager bluetoothManager;

    BluetoothAdapter bluetoothAdapter;

    /**
     * Kept sorted by signal strength, strongest first; null between destroyDeviceList and the next
     * scan or device arrival.
     */
    ArrayList<BleDevice> deviceList;

    /**
     * Set from the force extra; makes a back press broadcast FINISH_MAP before the screen closes.
     */
    boolean forceClose = false;
    /**
     * True while an auto-connect is wanted but not yet started, for example while the enable
     * prompt is open; startAutoConnect clears it so onResume starts only one scan.
     */
    boolean autoConnect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Relaunched from recents: restart the flow from the splash screen
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0){
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            startActivity(intent);
            // onCreate keeps running after this call; the isFinishing check before
            // checkAutoConnect is what stops this path from starting a connection.
            finishActivity();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        // Registered before checkAutoConnect can start a scan, so broadcasts caused by that scan
        // already reach these receivers.
        registerLocalReceiver(stopScanReceiver, new IntentFilter("STOP_SCAN"));
        registerLocalReceiver(progressReceiver, new IntentFilter("SCAN_PROGRESS"));

        registerLocalReceiver(retryReceiver, new IntentFilter("RETRY_MESSAGE"));
        registerLocalReceiver(connectReceiver, new IntentFilter("CONNECT_DEVICE"));

        registerLocalReceiver(deviceReceiver, new IntentFilter("ADD_DEVICE"));
        registerLocalReceiver(connectionResultReceiver, new IntentFilter("CONNECTION_SUCCESS"));

        // Must precede checkAutoConnect, which uses progressFrame.
        initialViews();

        if(getIntent() != null && getIntent().hasExtra("force")){
            forceClose = true;
        }

        if(!isFinishing()){
            checkAutoConnect();
        }
    }

    /**
     * RECEIVER_NOT_EXPORTED keeps these receivers from being reached by broadcasts from other
     * apps.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter){
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Posts the toast to the UI thread, so it can be called from timer or callback threads.
     */
    private void doToast(final String content, final int length){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), content, length).show();
            }
        });
    }

    /**
     * Posted to the UI thread because both timer tasks call it from the Timer thread; null text or
     * method arguments are passed through to SystemDialog unchanged.
     */
    private void showDialogMessage(final String title, final String content,
                                         final String positiveText, final int positiveColor, final SystemDialog.SystemDialogMethod positiveMethod,
                                         final String negativeText, final int negativeColor, final SystemDialog.SystemDialogMethod negativeMethod,
                                         final String neutralText, final int neutralColor, final SystemDialog.SystemDialogMethod neutralMethod) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(settingsDialog != null){
                    settingsDialog.dismiss();
                }

                settingsDialog = SystemDialog.systemMessageDialog(ScanActivity.this, title, content,
                        positiveText, positiveColor, positiveMethod,
                        negativeText, negativeColor, negativeMethod,
                        neutralText, neutralColor, neutralMethod);

                // Back press and outside taps cannot close it, so one of the three buttons has to
                // be pressed.
                settingsDialog.setCancelable(false);

                if(settingsDialog != null){
                    settingsDialog.show();
                }
            }
        });
    }

    /**
     * Only whether "addressRecord" exists matters here; its value is not read. If Bluetooth is
     * off, checkBLE opens the enable prompt and autoConnect stays true, so onResume retries once
     * the prompt closes; onActivityResult clears it when the prompt is declined.
     */
    private void checkAutoConnect (){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String addressRecord = preferences.getString("addressRecord", null);

        if(addressRecord != null){
            autoConnect = true;
            // The retry re-reads the preference, so removing addressRecord before Retry is pressed
            // ends auto-connect instead of starting it again.
            autoConnectRetryListener = new ConnectRetryListener() {
                @Override
                public void onRetry() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkAutoConnect();
                        }
                    });
                }
            };

            progressFrame.setVisibility(View.VISIBLE);

            // A false result means the enable prompt was opened and autoConnect stays true,
            // leaving the start to onResume.
            if(checkBLE()){
                startAutoConnect();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs right after onCreate; when checkAutoConnect already started, autoConnect is
        // false by then and nothing runs twice.
        if(autoConnect){
            if(checkBLE()){
                startAutoConnect();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Declined: onResume must not open the prompt again.
        if(requestCode == REQUEST_ENABLE_BT && resultCode != RESULT_OK){
            autoConnect = false;
        }
    }

    @Override
    public void onBackPressed() {
        // FINISH_MAP is the same action SplashActivity broadcasts on start.
        if(forceClose){
            Intent intent = new Intent("FINISH_MAP");
            sendBroadcast(intent);
        }

        finishActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Sets the shared scan flag that startBLEScan and startAutoConnect clear and stopBLEScan
        // sets.
        BleUtils.stopScan = true;

        // All six receivers registered in onCreate are removed here, so none fires into a
        // destroyed screen.
        unregisterReceiver(stopScanReceiver);
        unregisterReceiver(progressReceiver);
        unregisterReceiver(retryReceiver);
        unregisterReceiver(connectReceiver);
        unregisterReceiver(deviceReceiver);

        unregisterReceiver(connectionResultReceiver);
    }

    private void finishActivity(){
        finish();
        // Zero resources turn off the closing animation.
        overridePendingTransition(0, 0);
    }

    private void startAutoConnect() {

        // Cleared first so that onResume, run again when this screen returns, does not start a
        // second scan.
        autoConnect = false;

        BleUtils.stopScan = false;
        // The index is captured now; the timer task compares it with BleUtils.scanIndex ten
        // seconds later.
        final int timerScanIndex = BleUtils.getScanIndex();

        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Once the screen is closing the task ends silently instead of showing a dialog.
                if(isFinishing()){
                    cancel();
                    return;
                }

                // An unchanged index leads to stopping the scan and offering Retry; any other
                // value makes the task cancel itself with no dialog.
                if(timerScanIndex == BleUtils.scanIndex){
                    bluetoothAdapter.stopLeScan(BleUtils.getScanCallback(getApplicationContext()));

                    // Retry reruns checkAutoConnect through autoConnectRetryListener; Cancel and
                    // Reset both close this screen.
                    showDialogMessage(getString(R.string.connection_failed_title), getString(R.string.connection_failed_content),
                            getString(R.string.retry), R.color.blue, new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    ScanActivity.this.settingsDialog.dismiss();
                                    autoConnectRetryListener.onRetry();
                                }
                            }, getString(R.string.cancel), R.color.gray14, new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    ScanActivity.this.settingsDialog.dismiss();
                                    finishActivity();
                                }
                            }, getString(R.string.reset), R.color.red2, new SystemDialog.SystemDialogMethod() {
                                @Override
                                public void systemDialogOnClick() {
                                    ScanActivity.this.settingsDialog.dismiss();
                                    finishActivity();
                                }
                            });
                }else{
                    cancel();
                }
            }
        };

        // One-shot run after 10000 ms on the Timer's own thread, which is why the dialog goes
        // through runOnUiThread.
        timer.schedule(task, 10000);

        // bluetoothAdapter was set by the checkBLE call that had to succeed before this method
        // ran.
        bluetoothAdapter.startLeScan(BleUtils.getScanCallback(getApplicationContext()));
    }

    private void initialViews(){
        scanBtn = findViewById(R.id.scanButton);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkBLE()){
                    startBLEScan();
                }
            }
        });

        progressFrame = findViewById(R.id.progressFrame);

        scanBoard = findViewById(R.id.scanBoard);

        scanListView = findViewById(R.id.scanListView);

        connect = findViewById(R.id.connect);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Created on each tap so showRetryMessage later offers the manual retry dialog,
                // whose Retry reconnects to whatever mDevice holds at that moment.
                manualConnectRetryListener = new ConnectRetryListener() {
                    @Override
                    public void onRetry() {
                        if(BleUtils.mDevice != null){
                            connectToDevice();
                        }
                    }
                };

                if(BleUtils.mDevice != null){
                    connectToDevice();
                }else{
                    // With nothing selected no connection or timer is started.
                    Toast.makeText(getApplicationContext(), R.string.select_device_tips, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel = findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stopping the scan also needs bluetoothAdapter, so checkBLE runs first; with
                // Bluetooth off it opens the prompt and leaves the board visible.
                if(checkBLE()){
                    scanBoard.setVisibility(View.GONE);
                    stopBLEScan();
                }
            }
        });

        aboutBtn = findViewById(R.id.aboutButton);
        aboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ScanActivity.this, AboutActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Fetches the manager and adapter again on every call, so bluetoothAdapter always reflects the
     * current state; false means the enable prompt was just opened.
     */
    private boolean checkBLE(){

        bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);

        bluetoothAdapter = bluetoothManager.getAdapter();

        if(bluetoothAdapter != null){
            if(!bluetoothAdapter.isEnabled()){
                // Bluetooth is not enabled
                requestBluetooth();
                return false;
            }else{
                return true;
            }
        }else{
            // A device without a Bluetooth adapter also yields true.
            return true;
        }
    }

    private void requestBluetooth() {
        Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBT, REQUEST_ENABLE_BT);
    }

    private void startBLEScan() {
        scanBoard.setVisibility(View.VISIBLE);
        progressFrame.setVisibility(View.GONE);
        // A fresh list and adapter are made for each scan, so results from an earlier scan are
        // dropped.
        initialDeviceList();
        // Cleared before the scan starts so the shared flag does not report the new scan as
        // stopped.
        BleUtils.stopScan = false;
        bluetoothAdapter.startLeScan(BleUtils.getScanCallback(getApplicationContext()));
    }
    
    private void stopBLEScan() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The list is torn down after the scan stops; later device broadcasts recreate
                // deviceList in addDevice.
                bluetoothAdapter.stopLeScan(BleUtils.getScanCallback(getApplicationContext()));
                BleUtils.stopScan = true;
                destroyDeviceList();
                progressFrame.setVisibility(View.GONE);
                scanBoard.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The click handler stores the tapped row's device in BleUtils.mDevice and highlights it by
     * address, which is what the connect button then uses.
     */
    private void initialDeviceList (){
        deviceList = new ArrayList<BleDevice>();
        deviceAdapter = new DeviceAdapter(ScanActivity.this, deviceList);
        scanListView.setAdapter(deviceAdapter);
        scanListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(deviceAdapter != null){
                    BleUtils.mDevice = ((BleDevice)deviceAdapter.getItem(position)).getBluetoothDevice();
                    deviceAdapter.setSelectionAddress(BleUtils.mDevice.getAddress());
                    deviceAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Leaves the ListView empty and both fields null until the next startBLEScan.
     */
    private void destroyDeviceList (){
        scanListView.setAdapter(null);
        scanListView.setOnItemClickListener(null);
        deviceAdapter = null;
        deviceList = null;
    }

    private void addDevice(BluetoothDevice device, int rssi){
        // Arrivals posted to the UI thread after the screen began closing are dropped.
        if (isFinishing()){
            return;
        }

        if(deviceList == null){
            deviceList = new ArrayList<BleDevice>();
        }

        boolean deviceFound = false;

        String address = device.getAddress();

        // Devices are matched by address: a known one only gets its new RSSI, without re-sorting
        // or redrawing the list.
        for(BleDevice bleDevice : deviceList) {
            if(bleDevice.getBluetoothDevice().getAddress().equals(address)){
                bleDevice.setRssi(rssi);
                deviceFound = true;
                break;
            }
        }

        if(!deviceFound){
            deviceList.add(new BleDevice(device, rssi));

            // Sorted only when a device is added, so the order reflects the RSSI each device had
            // when the last new one arrived.
            Collections.sort(deviceList, new Comparator<BleDevice>() {
                @Override
                public int compare(BleDevice a, BleDevice b)
                {
                    // Negating the difference sorts strongest first: for a = -40 and b = -70, (-40
                    // - -70) * -1 = -30, so the -40 device comes first.
                    return (a.getRssi() - b.getRssi()) * -1;
                }
            });

            deviceAdapter.notifyDataSetChanged();

            if(deviceList.size() > 0){
                // The top row, the strongest after sorting, becomes the selection, so each newly
                // found device replaces an earlier manual tap.
                BleUtils.mDevice = ((BleDevice)deviceAdapter.getItem(0)).getBluetoothDevice();
                deviceAdapter.setSelectionAddress(BleUtils.mDevice.getAddress());
                deviceAdapter.notifyDataSetChanged();
            }
        }
    }

    private void connectToDevice (){
        if(BleUtils.mDevice != null){

            // Captured before connecting; the timer task compares it with BleUtils.connectIndex
            // after ten seconds.
            final int timerConnectIndex = BleUtils.getConnectIndex();

            Timer timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    if(isFinishing()){
                        cancel();
                        return;
                    }

                    // An unchanged index shows the retry dialog; any other value ends the task
                    // with no dialog.
                    if(timerConnectIndex == BleUtils.connectIndex){
                        showRetryMessage();
                    }else{
                        cancel();
                    }
                }
            };

            timer.schedule(task, 10000);

            progressFrame.setVisibility(View.VISIBLE);
            // false asks for a direct connection rather than a background one, over LE transport;
            // the returned Gatt is kept in BleUtils.mGatt for the BleUtils callback.
            BleUtils.mGatt = BleUtils.mDevice.connectGatt(ScanActivity.this, false, BleUtils.getGattCallback(getApplicationContext()), BluetoothDevice.TRANSPORT_LE);
        }
    }

    /**
     * Shows the manual dialog, the auto dialog, or both in turn; when both listeners are set, the
     * auto dialog replaces the manual one because showDialogMessage dismisses the current dialog.
     */
    private void showRetryMessage (){
        if(manualConnectRetryListener != null){
            showDialogMessage(getString(R.string.connection_failed_title), getString(R.string.connection_failed_content),
                    getString(R.string.retry), R.color.blue, new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            ScanActivity.this.settingsDialog.dismiss();
                            manualConnectRetryListener.onRetry();
                        }
                    }, getString(R.string.cancel), R.color.gray14, new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            ScanActivity.this.settingsDialog.dismiss();
                        }
                    }, getString(R.string.reset), R.color.red2, new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            ScanActivity.this.settingsDialog.dismiss();
                        }
                    });
        }

        // In the auto variant Cancel closes the whole screen, while in the manual one it only
        // closes the dialog.
        if(autoConnectRetryListener != null){
            showDialogMessage(getString(R.string.connection_failed_title), getString(R.string.connection_failed_content),
                    getString(R.string.retry), R.color.blue, new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            ScanActivity.this.settingsDialog.dismiss();
                            autoConnectRetryListener.onRetry();
                        }
                    }, getString(R.string.cancel), R.color.gray14, new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            ScanActivity.this.settingsDialog.dismiss();
                            finishActivity();
                        }
                    }, getString(R.string.reset), R.color.red2, new SystemDialog.SystemDialogMethod() {
                        @Override
                        public void systemDialogOnClick() {
                            ScanActivity.this.settingsDialog.dismiss();
                        }
                    });
        }
    }

    BroadcastReceiver stopScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isFinishing()){
                stopBLEScan();
            }
        }
    };

    /**
     * Shows the overlay only when the display extra is true; a missing extra counts as false and
     * hides it.
     */
    BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean display = intent.getBooleanExtra("display", false);

            if(!isFinishing()){
                if(progressFrame != null){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(display){
                                progressFrame.setVisibility(View.VISIBLE);
                            }else{
                                progressFrame.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }
    };

    /**
     * Shows the same retry dialogs as the connection timer, without waiting for it.
     */
    BroadcastReceiver retryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()){
                showRetryMessage();
            }
        }
    };

    /**
     * Connects to whatever BleUtils.mDevice holds; nothing happens while it is null.
     */
    BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()){
                connectToDevice();
            }
        }
    };

    /**
     * Exact, case-sensitive name a device must advertise to be listed.
     */
    final String DEVICE_NAME = "CAR MULTIMEDIA";

    BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()){
                return;
            }

            final BluetoothDevice bluetoothDevice = intent.getParcelableExtra("device");

            boolean status = false;
            // Devices with no name or any other name are ignored, so the list only ever holds CAR
            // MULTIMEDIA devices.
            String name = bluetoothDevice.getName();

            if(name != null){
                if(name.equals(DEVICE_NAME)){
                    status = true;
                }
            }

            if(!status){
                return;
            }

            // A missing rssi extra counts as 0.
            final int rssi = intent.getIntExtra("rssi", 0);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any exception from addDevice is ignored and that advertisement is simply
                    // dropped.
                    try{
                        addDevice(bluetoothDevice, rssi);
                    }catch (Exception e){

                    }
                }
            });
        }
    };



    BroadcastReceiver connectionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (!isFinishing()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Falls back to the word device when the name extra is missing, null or
                        // only whitespace.
                        String deviceName = "device";
                        if(intent != null){
                            if(intent.hasExtra("name")){
                                String tmpName = intent.getStringExtra("name");
                                if(tmpName != null && tmpName.trim().length() > 0){
                                    deviceName = tmpName;
                                }
                            }
                        }

                        String msg = getString(R.string.connect_success) + " " + deviceName;

                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                });

                // Runs right after posting the toast; the toast uses the application context, so
                // it still appears after this screen closes.
                finishActivity();
            }
        }
    };

}

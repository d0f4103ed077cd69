/*
 * Shows an about screen with the installed version name, buttons that open the tutorial, a web
 * page and InfoActivity, and a row for the saved device. Each resume refreshes that row from
 * default shared preferences and BleUtils.mDevice. While the screen is visible, readReceiver is
 * registered for "CHARACTERISTIC_READ", and a read is requested on BleUtils.mGatt, so a broadcast
 * carrying a "value" byte array shows as a toast. The clear-device dialog disconnects through
 * BleUtils, removes the two saved keys and closes the screen.
 */
package com.jalvevan.poisharing.official;

import android.app.Dialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AboutActivity extends AppCompatActivity {
    View backBtn;
    View tutorialBtn;
    View termsBtn;
    TextView appVersion;
    View deviceInformation;
    TextView huConnected;
    View clearDevice;
    /**
     * Hidden and shown together with clearDevice by updateHuInfo, so the divider never appears
     * without the clear button.
     */
    View lastDiv;
    /**
     * Holds the confirm dialog opened by the clear button. Both dialog buttons dismiss it through
     * this field, so it must point at the dialog they belong to.
     */
    Dialog settingsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        initialViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The connection status may have changed, so the layout has to be updated
        updateHuInfo();

        // The receiver is registered before the read is requested so that a fast reply is not
        // missed. RECEIVER_NOT_EXPORTED means only broadcasts from this app reach it.
        ContextCompat.registerReceiver(this, readReceiver, new IntentFilter("CHARACTERISTIC_READ"), ContextCompat.RECEIVER_NOT_EXPORTED);
        doCharacteristicRead();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so the two calls must stay paired.
        unregisterReceiver(readReceiver);
    }

    /**
     * Reads the characteristic BleUtils.UUID_READ, inside BleUtils.UUID_SERVICE. It returns
     * quietly when there is no connection or either UUID is missing, so the caller gets no result
     * and no error.
     */
    private void doCharacteristicRead() {
        if (BleUtils.mGatt != null) {
            BluetoothGattService service = BleUtils.mGatt.getService(UUID.fromString(BleUtils.UUID_SERVICE));
            if (service == null)
                return;
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(BleUtils.UUID_READ));
            if (characteristic == null)
                return;
            // The boolean returned by readCharacteristic is not checked, so a value reaches the
            // screen only through readReceiver.
            BleUtils.mGatt.readCharacteristic(characteristic);
        }
    }

    BroadcastReceiver readReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the activity is finishing are dropped without a toast.
            if (isFinishing()) return;
            // success stays false if the intent is null, lacks "value", or holds a null array, and
            // each of these cases shows "Read failed". For example, the bytes 0x4F 0x4B decode as
            // UTF-8 to a toast reading "OK".
            boolean success = false;
            if (intent != null && intent.hasExtra("value")) {
                byte[] value = intent.getByteArrayExtra("value");
                if (value != null) {
                    success = true;
                    final String readValue = new String(value, StandardCharsets.UTF_8);
                    // A receiver registered without a handler runs onReceive on the main thread,
                    // so these Runnables run immediately.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), readValue, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            if (!success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Read failed", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };

    @Override
    public void onBackPressed() {
        finishActivity();
    }

    private void finishActivity() {
        finish();
        // Zero animation ids remove the window transition. The tutorial and info buttons use the
        // same call.
        overridePendingTransition(0, 0);
    }

    private void initialViews() {
        backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishActivity();
            }
        });

        tutorialBtn = findViewById(R.id.tutorialBtn);
        tutorialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // access to tutorial page
                Intent intent = new Intent(AboutActivity.this, TutorialActivity.class);
                intent.putExtra("direction", false);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        // link to the terms and privacy page
        termsBtn = findViewById(R.id.termsBtn);
        termsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/privacy"));
                    startActivity(myIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });

        // showing APP version
        appVersion = findViewById(R.id.appVersion);
        // getting installed APP version
        try {
            String pkgName = getPackageName();
            // Flag 0 asks for basic package info, which includes versionName. If the lookup fails,
            // appVersion keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(pkgName, 0);
            String versionName = pInfo.versionName;

            appVersion.setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // link to the device information section
        deviceInformation = findViewById(R.id.deviceInformation);
        deviceInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AboutActivity.this, InfoActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        // saved device information
        huConnected = findViewById(R.id.connectedDevice);
        clearDevice = findViewById(R.id.clearDevice);
        clearDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any earlier dialog is dismissed first, so only one confirm dialog is open and
                // settingsDialog refers to it.
                if (settingsDialog != null)
                    settingsDialog.dismiss();

                settingsDialog = SystemDialog.systemMessageDialog(AboutActivity.this, getString(R.string.clear_device),
                        getString(R.string.clear_device_warning), getString(R.string.yes), R.color.blue,
                        new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                // The steps run in order: dismiss, disconnect, remove the keys,
                                // then finish. Once "addressRecord" is removed, the next
                                // updateHuInfo hides the clear row. apply() writes to disk in the
                                // background.
                                settingsDialog.dismiss();

                                // disconnect bluetooth connection
                                BleUtils.disconnect();

                                // clear shared preferences
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.remove("HU_INFO");
                                editor.remove("addressRecord");
                                editor.apply();

                                // finish current activity
                                finishActivity();
                            }
                        }, getString(R.string.no), R.color.light_red, new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                settingsDialog.dismiss();
                            }
                        });
                // The dialog is shown only when systemMessageDialog returned one.
                if (settingsDialog != null)
                    settingsDialog.show();
            }
        });
        lastDiv = findViewById(R.id.lastDiv);
    }

    private void updateHuInfo() {
        // get HU address information from shared preferences
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Whether "addressRecord" is present decides if the clear row is shown. BleUtils.mDevice
        // decides only the text.
        String huAddress = sharedPreferences.getString("addressRecord", null);
        if (huAddress != null) {
            // showing the currently known device
            if (BleUtils.mDevice != null) {
                // showing device name
                String name = BleUtils.mDevice.getName();
                huConnected.setText(name);
            } else {
                // A saved but unconnected device keeps the clear row visible with "not connected",
                // so it can still be removed.
                huConnected.setText(R.string.not_connected);
            }
            // showing clear device button
            clearDevice.setVisibility(View.VISIBLE);
            lastDiv.setVisibility(View.VISIBLE);
        } else {
            // no saved device
            huConnected.setText(R.string.not_connected);
            clearDevice.setVisibility(View.GONE);
            lastDiv.setVisibility(View.GONE);
        }
    }
}

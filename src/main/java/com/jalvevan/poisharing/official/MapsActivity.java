/*
 * Hosts the map screen where the user picks or receives a place and sends it to a connected
 * Bluetooth LE device. A place comes either from a map tap or from a shared text intent kept in
 * BleUtils.geoIntent, which a POST to the server resolves to a name and coordinates; both paths
 * fill addressLine, lat and lng and turn on share mode. Sharing encodes those fields as text and
 * writes it in 20-byte chunks to a GATT characteristic, then waits for CHARACTERISTIC_WRITE
 * broadcasts that echo the first two chunks, or for a 5-second timeout. Connection work is driven
 * by broadcasts from other components, with the autoConnect flag and index-checking timers
 * deciding when to give up and offer a retry. Before location features run, checkAllRequirements
 * walks through permissions, location providers and connectivity, and each failing step shows a
 * dialog that restarts the chain.
 */
package com.jalvevan.poisharing.official;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welie.blessed.BluetoothPeripheral;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    final String TAG = "POI_SHARE";
    private GoogleMap mMap;

    /**
     * Request code sent with the system enable-Bluetooth request; onActivityResult does not act on
     * it.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the location permission request; onRequestPermissionsResult handles the
     * answer without checking the code.
     */
    private static final int ACCESS_LOCATION_REQUEST = 2;

    BluetoothAdapter bluetoothAdapter;
    /**
     * Set in onCreate when the activity only redirects to SplashActivity; onResume, onPause and
     * onDestroy then return early, so receivers that were never registered are never unregistered.
     */
    boolean finish = false;
    /**
     * True when the FINISH_MAP broadcast ended the activity, which makes onDestroy skip
     * BleUtils.disconnect(true).
     */
    boolean disconnect = false;

    View locationRendering, locationBtn, shareBtn, cancelBtn, aboutBtn, connectProgressFrame, shareProcessing;

    /**
     * Marker placed by the last map tap, kept so that a tap during share mode re-opens its info
     * window instead of moving the point.
     */
    Marker currentMarker;
    MarkerOptions markerOptions;
    String addressLine;
    Dialog settingsDialog, bleDialog;
    /**
     * Last listener given to checkAllRequirements, kept so onRequestPermissionsResult can resume
     * the same chain after a grant.
     */
    RequirementListener requirementListener;
    ConnectRetryListener autoConnectRetryListener;
    ProgressDialog progressDialog;

    /**
     * First two 20-byte chunks of the latest share payload; shareReceiver compares each echoed
     * write against them to confirm delivery.
     */
    byte[] firstPacket, secondPacket;
    /**
     * Confirmation flags for the two tracked chunks; sendSharedData clears both and presets second
     * when the payload fits in one chunk.
     */
    boolean first = false, second = false;
    /**
     * Pending 5-second timeout of the current share; cancelled once both chunks are confirmed, so
     * its failure broadcast never fires.
     */
    TimerTask shareTimeout;

    /**
     * Lets another component close this screen; it is registered in onCreate rather than onResume
     * so it still works while the activity is paused.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            disconnect = true;
            finishActivity();
        }
    };
    /**
     * Handles CHARACTERISTIC_WRITE broadcasts. An intent carrying a byte array in "value" counts
     * as an acknowledged write and is matched against firstPacket and secondPacket, and success is
     * announced only once both flags are set. An intent without that extra, which is what the
     * share timeout sends, takes the failure branch and re-enables the share button.
     */
    BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (isFinishing())
                return;

            boolean success = false;
            byte[] data;
            // The assignment inside the condition reads the extra only once; success here only
            // means an echoed value was present, so a value that matches neither chunk shows
            // nothing.
            if (intent != null && intent.hasExtra("value") && (data = intent.getByteArrayExtra("value")) != null) {
                success = true;
                if (Arrays.equals(data, firstPacket)) {
                    first = true;
                    if (first && second) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                shareBtn.setEnabled(true);
                                shareProcessing.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), R.string.share_location_success, Toast.LENGTH_LONG).show();
                            }
                        });
                        // Cancelling the TimerTask keeps the pending timeout from broadcasting its
                        // failure intent after the success toast.
                        if (shareTimeout != null)
                            shareTimeout.cancel();
                    }
                }

                // Same check for the second chunk; the two blocks differ only in the flag they
                // set, so the echoes may arrive in either order.
                if (Arrays.equals(data, secondPacket)) {
                    second = true;
                    if (first && second) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                shareBtn.setEnabled(true);
                                shareProcessing.setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), R.string.share_location_success, Toast.LENGTH_LONG).show();
                            }
                        });
                        if (shareTimeout != null)
                            shareTimeout.cancel();
                    }
                }
            }
            if (!success) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        shareBtn.setEnabled(true);
                        shareProcessing.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), R.string.share_location_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };
    /**
     * False until the first onResume, which lets checkBleDeviceResume skip the resume that
     * directly follows onCreate, since onCreate has already run checkBleDeviceCreate.
     */
    boolean createCheck = false;
    /**
     * Reacts to the adapter being switched off or on. Off drops the current connection and re-runs
     * checkBluetoothEnabled, which then shows the enable dialog; on re-runs the same check, which
     * may start auto-connect. Transitional states are ignored.
     */
    BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        BleUtils.disconnect();
                        checkBluetoothEnabled();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                    case BluetoothAdapter.STATE_ON:
                        checkBluetoothEnabled();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };
    /**
     * When true, a map tap selects a new point; setShareMode turns it off while a point is being
     * shared.
     */
    boolean mapClick = true;
    /**
     * 99999 lies outside every valid latitude and longitude, so it marks that no point is chosen;
     * onMapReady uses it to tell whether a geo result is waiting to be drawn.
     */
    double lat = 99999, lng = 99999;
    /**
     * Set in onMapReady; before that, a geo response leaves its point in lat and lng and
     * onMapReady draws it.
     */
    boolean mapReady = false;

    /**
     * True while a point is selected or received; the back button and the share button depend on
     * it, and showLocationReceived draws only while it is false.
     */
    boolean locationHandle = false;
    /**
     * True while an automatic scan and connect to the saved device is running; the 10-second
     * timers cancel themselves once it turns false, and checkAutoConnect will not start a second
     * run.
     */
    boolean autoConnect = false;
    /**
     * Stops the LE scan when asked by broadcast; once the activity is finishing the request is
     * ignored.
     */
    BroadcastReceiver stopScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing())
                return;

            stopBLEScan();
        }
    };
    /**
     * Shows or hides the connection progress frame from the boolean "display" extra, which
     * defaults to false; a null frame means onCreate redirected before initialViews ran.
     */
    BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final boolean display = intent.getBooleanExtra("display", false);
            if (isFinishing() || connectProgressFrame == null)
                return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectProgressFrame.setVisibility(display ? View.VISIBLE : View.GONE);
                }
            });
        }
    };
    /**
     * A connection failure reported from elsewhere ends the automatic attempt, after
     * setAutoConnectStop's one-second delay, and offers retry, cancel or reset.
     */
    BroadcastReceiver retryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing())
                return;

            if (autoConnect)
                setAutoConnectStop();

            showRetryMessage();
        }
    };
    /**
     * Asks this activity to open the GATT connection to BleUtils.mDevice, which connectToDevice
     * does with its own timeout.
     */
    BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing())
                return;

            connectToDevice();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BleUtils.startFromRoot is consumed once: unless it was set before this launch, the
        // activity restarts the app at SplashActivity and ends, with finish set so the lifecycle
        // methods skip their receiver work.
        if (!BleUtils.startFromRoot) {
            finish = true;
            startActivity(new Intent(this, SplashActivity.class));
            finishActivity();
            return;
        }
        // Cleared here, so the next creation redirects again unless the flag is set anew.
        BleUtils.startFromRoot = false;

        setContentView(R.layout.activity_maps);

        ContextCompat.registerReceiver(this, finishReceiver, new IntentFilter("FINISH_MAP"), ContextCompat.RECEIVER_NOT_EXPORTED);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, so code before it must allow mMap to be null.
        mapFragment.getMapAsync(this);

        initialViews();

        // The listener runs only when every requirement passes; it is also stored so that a
        // permission grant can resume the chain.
        checkAllRequirements(new RequirementListener() {
            @Override
            public void onPass() {
                // mMap is still null when the check passes before the map is ready; onMapReady
                // then enables the location layer itself.
                if (mMap != null)
                    mMap.setMyLocationEnabled(true);
            }
        });
        // A pending shared place is requested first; its marker is drawn once both the response
        // and the map are ready, in whichever order they come.
        handleGeoIntent();
        // Either runs the Bluetooth checks for a saved device or sends the user to ScanActivity to
        // pick one.
        checkBleDeviceCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (finish)
            return;

        // Runs before the receivers are registered; on the first resume after onCreate it only
        // sets createCheck.
        checkBleDeviceResume();

        ContextCompat.registerReceiver(this, stopScanReceiver, new IntentFilter("STOP_SCAN"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, progressReceiver, new IntentFilter("SCAN_PROGRESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, retryReceiver, new IntentFilter("RETRY_MESSAGE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, connectReceiver, new IntentFilter("CONNECT_DEVICE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, connectionResultReceiver, new IntentFilter("CONNECTION_SUCCESS"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The Bluetooth state broadcast comes from the system, so it is registered without the
        // not-exported flag used for the app's own actions.
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        ContextCompat.registerReceiver(this, shareReceiver, new IntentFilter("CHARACTERISTIC_WRITE"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (finish)
            return;

        // Mirrors the registrations in onResume; finishReceiver stays registered until onDestroy.
        unregisterReceiver(bluetoothReceiver);
        unregisterReceiver(shareReceiver);
        unregisterReceiver(stopScanReceiver);
        unregisterReceiver(progressReceiver);
        unregisterReceiver(retryReceiver);
        unregisterReceiver(connectReceiver);
        unregisterReceiver(connectionResultReceiver);
    }

    /**
     * Returns true only when the adapter is on and BleUtils reports a usable connection. With
     * Bluetooth off it shows a yes/no dialog and returns false at once; the yes button goes to
     * checkBleDevice, which may start auto-connect or the system enable request. With Bluetooth on
     * but no connection, checkBleDevice starts auto-connect and false is returned.
     */
    private boolean checkBluetoothEnabled() {
        if (!isBluetoothEnabled()) {
            showBleDialogMessage(getString(R.string.bluetooth_warning_title), getString(R.string.bluetooth_warning_content), getString(R.string.yes), R.color.blue, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    bleDialog.dismiss();
                    checkBleDevice();
                }
            }, getString(R.string.no), R.color.light_red, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    bleDialog.dismiss();
                }
            }, null, -1, null);
            return false;
        }

        return checkBleDevice();
    }

    /**
     * Used from onCreate: with a saved device address the Bluetooth checks start, otherwise
     * ScanActivity is opened to choose a device.
     */
    private void checkBleDeviceCreate() {
        String addressRecord = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("addressRecord", null);
        if (addressRecord != null)
            checkBluetoothEnabled();
        else
            makeBleDeviceConnect();
    }

    /**
     * Makes the same decision as checkBleDeviceCreate for later resumes, such as coming back from
     * ScanActivity or from the system Bluetooth prompt.
     */
    private void checkBleDeviceResume() {
        if (!createCheck) {
            createCheck = true;
            return;
        }

        String addressRecord = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("addressRecord", null);
        if (addressRecord == null)
            makeBleDeviceConnect();
        else
            checkBluetoothEnabled();
    }

    /**
     * Starts an automatic reconnect whenever the connection is not available, so callers get false
     * while that attempt is still running.
     */
    private boolean checkBleDevice() {
        if (BleUtils.checkConnectionAvailability()) {
            return true;
        } else {
            checkAutoConnect();
            return false;
        }
    }

    /**
     * Reached whenever no "addressRecord" preference exists, including after the reset button in
     * the retry dialog removes it.
     */
    private void makeBleDeviceConnect() {
        Intent intent = new Intent(this, ScanActivity.class);
        intent.putExtra("force", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves share mode and drops the selected point; only when no point is
        // selected does it ask before closing the app.
        if (locationHandle) {
            locationHandle = false;
            setShareMode(false);
        } else
            showDialogMessage(null, getString(R.string.exit_app_warning), getString(R.string.yes), R.color.blue, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    settingsDialog.dismiss();
                    finishActivity();
                }
            }, getString(R.string.no), R.color.light_red, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    settingsDialog.dismiss();
                }
            });
    }

    /**
     * finish() is followed by a zero transition, so closing shows no animation.
     */
    private void finishActivity() {
        finish();
        overridePendingTransition(0, 0);
    }

    private void dismissBleDialogMessage() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bleDialog != null)
                    bleDialog.dismiss();
            }
        });
    }

    /**
     * Replaces any current Bluetooth dialog on the main thread, so timer threads may call it.
     * bleDialog is kept apart from settingsDialog, so a Bluetooth prompt and a requirement prompt
     * do not close each other. This three-button form adds the reset action that showRetryMessage
     * uses.
     */
    private void showBleDialogMessage(final String title, final String content, final String confirmText, final int confirmColor, final SystemDialog.SystemDialogMethod confirmMethod, final String cancelText, final int cancelColor, final SystemDialog.SystemDialogMethod cancelMethod, final String resetText, final int resetColor, final SystemDialog.SystemDialogMethod resetMethod) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bleDialog != null)
                    bleDialog.dismiss();

                bleDialog = SystemDialog.systemMessageDialog(MapsActivity.this, title, content, confirmText, confirmColor, confirmMethod, cancelText, cancelColor, cancelMethod, resetText, resetColor, resetMethod);
                bleDialog.setCancelable(false);

                if (bleDialog != null)
                    bleDialog.show();
            }
        });
    }

    /**
     * Two-button counterpart of showBleDialogMessage for requirement, API and exit prompts; some
     * callers pass null, -1 and null for the second button.
     */
    private void showDialogMessage(final String title, final String content, final String confirmText, final int confirmColor, final SystemDialog.SystemDialogMethod confirmMethod, final String cancelText, final int cancelColor, final SystemDialog.SystemDialogMethod cancelMethod) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (settingsDialog != null)
                    settingsDialog.dismiss();

                settingsDialog = SystemDialog.systemMessageDialog(MapsActivity.this, title, content, confirmText, confirmColor, confirmMethod, cancelText, cancelColor, cancelMethod);
                settingsDialog.setCancelable(false);

                if (settingsDialog != null)
                    settingsDialog.show();
            }
        });
    }

    /**
     * Entering share mode shows the share and cancel buttons and freezes map taps. Leaving it
     * clears the map, resets lat and lng to the 99999 marker and re-enables taps. It never changes
     * locationHandle, which callers set themselves.
     */
    private void setShareMode(boolean share) {
        if (share) {
            shareBtn.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.VISIBLE);
            mapClick = false;
        } else {
            lat = 99999;
            lng = 99999;
            if (mMap != null)
                mMap.clear();
            cancelBtn.setVisibility(View.GONE);
            shareBtn.setVisibility(View.GONE);
            mapClick = true;
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure: permissions (requested,
     * with the chain resumed from onRequestPermissionsResult), then a location provider, then a
     * connected network, then an internet check that answers asynchronously. Each failure dialog's
     * OK button re-runs the whole chain with the same listener, and its settings button opens the
     * system page while leaving the dialog up.
     */
    private void checkAllRequirements(final RequirementListener requirementListener) {
        this.requirementListener = requirementListener;
        if (!checkPermissions())
            // wait
            return;

        if (checkLocationStatus()) {

            if (getNetworkStatus()) {
                // InternetCheck answers on another thread, hence the runOnUiThread before the code
                // touches dialogs or calls the listener.
                new InternetCheck(new InternetCheck.Consumer() {
                    @Override

                    public void accept(Boolean internet) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (internet) {
                                    if (requirementListener != null)
                                        requirementListener.onPass();
                                } else {
                                    showDialogMessage(getString(R.string.internet_warning_title), getString(R.string.internet_warning_content), getString(R.string.ok), R.color.blue, new SystemDialog.SystemDialogMethod() {
                                        @Override
                                        public void systemDialogOnClick() {
                                            settingsDialog.dismiss();
                                            checkAllRequirements(requirementListener);
                                        }
                                    }, null, -1, null);
                                }
                            }
                        });
                    }
                });
            } else {
                showDialogMessage(getString(R.string.data_warning_title), getString(R.string.data_warning_content), getString(R.string.ok), R.color.blue, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        settingsDialog.dismiss();
                        checkAllRequirements(requirementListener);
                    }
                }, getString(R.string.settings), R.color.gray14, new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                        overridePendingTransition(0, 0);
                    }
                });
            }
        } else {
            showDialogMessage(getString(R.string.location_warning_title), getString(R.string.location_warning_content), getString(R.string.ok), R.color.blue, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    settingsDialog.dismiss();
                    checkAllRequirements(requirementListener);
                }
            }, getString(R.string.settings), R.color.gray14, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    overridePendingTransition(0, 0);
                }
            });
        }
    }

    /**
     * True when any network reports CONNECTED, found through getAllNetworks from Lollipop on and
     * through getAllNetworkInfo before it. This only shows a local link, so callers follow it with
     * InternetCheck.
     */
    public boolean getNetworkStatus() {
        boolean connected = false;

        ConnectivityManager cm =
                (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = cm.getAllNetworks();
            for (Network network : networks) {
                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    connected = true;
                    break;
                }
            }
        } else {
            if (cm != null) {
                NetworkInfo[] info = cm.getAllNetworkInfo();
                if (info != null) {
                    for (NetworkInfo aInfo : info) {
                        if (aInfo.getState() == NetworkInfo.State.CONNECTED) {
                            connected = true;
                            Log.d("Network",
                                    "NETWORK_NAME: " + aInfo.getTypeName());
                            break;
                        }
                    }
                }
            }
        }
        return connected;
    }

    /**
     * Either the GPS provider or the network provider is enough.
     */
    private boolean checkLocationStatus() {
        return LocationUtils.checkGpsStatus(this) || LocationUtils.checkNetworkStatus(this);
    }

    /**
     * Looks up a peripheral by address on the central held by the BluetoothHandler singleton.
     */
    private BluetoothPeripheral getPeripheral(String peripheralAddress) {
        BluetoothHandler bluetoothHandler = BluetoothHandler.getInstance(getApplicationContext());
        return bluetoothHandler.central.getPeripheral(peripheralAddress);
    }

    /**
     * Requests every missing location permission at once and returns false, leaving the rest of
     * the work to onRequestPermissionsResult.
     */
    private boolean checkPermissions() {
        String[] missingPermissions = getMissingPermissions(getRequiredPermissions());
        if (missingPermissions.length > 0) {
            ActivityCompat.requestPermissions(this, missingPermissions, ACCESS_LOCATION_REQUEST);
            return false;
        }
        return true;
    }

    /**
     * Before Marshmallow, permissions are granted at install, so the loop is skipped and nothing
     * is reported missing.
     */
    private String[] getMissingPermissions(String[] requiredPermissions) {
        List<String> missingPermissions = new ArrayList<>();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            for (String requiredPermission : requiredPermissions) {
                if (getApplicationContext().checkSelfPermission(requiredPermission) != PackageManager.PERMISSION_GRANTED) {
                    missingPermissions.add(requiredPermission);
                }
            }
        }
        return missingPermissions.toArray(new String[0]);
    }

    private String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Goes on only when every requested permission was granted; a denial leaves the chain stopped
     * until the user starts it again, for example with the location button. mapReady keeps the
     * layer from being enabled before onMapReady.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions != null && permissions.length > 0) {
            boolean allowAll = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allowAll = false;
                    break;
                }
            }

            if (allowAll) {
                if (mMap != null && mapReady) {
                    mMap.setMyLocationEnabled(true);
                }
                checkAllRequirements(requirementListener);
            }
        }
    }

    /**
     * Finds the views and wires the four buttons; called once from onCreate after setContentView.
     */
    private void initialViews() {
        locationRendering = findViewById(R.id.locationRendering);
        connectProgressFrame = findViewById(R.id.connectProgressFrame);
        shareProcessing = findViewById(R.id.shareProcessing);

        cancelBtn = findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel drops the marker reference and the selection before leaving share mode.
                currentMarker = null;
                locationHandle = false;
                setShareMode(false);
            }
        });
        shareBtn = findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkBluetoothEnabled runs only when a point is selected; if Bluetooth or the
                // connection is missing, it starts the matching prompt or reconnect instead of
                // sending.
                if (locationHandle && checkBluetoothEnabled()) {
                    sendSharedData(addressLine, lat, lng);
                }
            }
        });
        locationBtn = findViewById(R.id.locationBtn);
        locationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location button re-runs the requirement chain every time, so a missing
                // permission or provider is reported before centering is tried.
                checkAllRequirements(new RequirementListener() {
                    @Override
                    public void onPass() {
                        if (!centerToMyLocation()) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), R.string.my_location_warning, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    }
                });
            }
        });
        aboutBtn = findViewById(R.id.aboutButton);
        aboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MapsActivity.this, AboutActivity.class);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Returns true only after the camera starts moving to a known fix. getMyLocation is null until
     * the location layer has a fix, and enabling the layer without permission throws, which the
     * catch turns into false. Zoom 18 with a 300 ms animation matches the other camera moves.
     */
    private boolean centerToMyLocation() {
        try {
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
                Location location = mMap.getMyLocation();
                if (location != null) {
                    LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18), 300, null);
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Builds the payload "<unix seconds>,<name>,<longitude×10^6>,<latitude×10^6>?" and writes it
     * in 20-byte chunks. For example, longitude 121.5654321 becomes 121565432 because the int cast
     * truncates. A 47-byte payload gives ceil(47/20) = 3 chunks, and only the first two are
     * tracked for confirmation.
     */
    private void sendSharedData(String locationName, double latitude, double longitude) {
        // The timeout is created and scheduled before the GATT checks, so when mGatt, the service
        // or the characteristic is missing, its broadcast still arrives 5 seconds later and
        // shareReceiver reports failure.
        shareTimeout = new TimerTask() {
            @Override
            public void run() {
                if (isFinishing()) {
                    cancel();
                    return;
                }
                // An intent without a "value" extra is what drives shareReceiver's failure branch.
                sendBroadcast(new Intent("CHARACTERISTIC_WRITE"));
                cancel();
            }
        };

        new Timer().schedule(shareTimeout, 5000);

        if (BleUtils.mGatt != null) {
            // Flags left over from the previous share are cleared before the new chunks are
            // compared.
            first = false;
            second = false;
            shareBtn.setEnabled(false);
            shareProcessing.setVisibility(View.VISIBLE);
            BluetoothGattService service = BleUtils.mGatt.getService(UUID.fromString(BleUtils.UUID_SERVICE));
            if (service == null) return;
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(BleUtils.UUID_WRITE));
            if (characteristic == null) return;
            /* data: timestamp,address,longitude,latitude? split into 20-byte packets */
            String time_r = Long.toString((System.currentTimeMillis()) / 1000);
            String location = time_r + "," + locationName;

            // The cast truncates toward zero instead of rounding; since |longitude| is at most
            // 180, the largest result is 180000000, which fits in an int.
            int lng = (int) (longitude * 1000000);
            String lng_s = Integer.toString(lng);
            location = location + "," + lng_s;

            int lat = (int) (latitude * 1000000);
            String lat_s = Integer.toString(lat);
            location = location + "," + lat_s;
            location = location + "?";
            int index = 0;
            int cut = 20;
            byte[] locationByte = location.getBytes();
            // Math.ceil over a double gives the chunk count; the inner arrays allocated here are
            // replaced in the loop.
            byte[][] dataByte = new byte[(int) Math.ceil(Double.valueOf(locationByte.length) / cut)][cut];
            for (int i = 0; i < dataByte.length; i++) {
                // copyOfRange pads with zeros past the source end, so each chunk is exactly 20
                // bytes; in the 47-byte case the last chunk holds 7 real bytes and 13 zeros.
                dataByte[i] = Arrays.copyOfRange(locationByte, index, index + cut);
                index += cut;
            }

            if (dataByte != null) {
                if (dataByte.length > 0)
                    firstPacket = dataByte[0];
                if (dataByte.length > 1)
                    secondPacket = dataByte[1];
                else {
                    // With one chunk there is no second echo to wait for, so that flag is preset.
                    second = true;
                }
            }

            // Writes are spaced by a 200 ms sleep on the calling thread, and setValue replaces the
            // shared characteristic value each time.
            for (byte[] b : dataByte) {

                characteristic.setValue(b);
                BleUtils.mGatt.writeCharacteristic(characteristic);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * False when the device has no Bluetooth adapter.
     */
    private boolean isBluetoothEnabled() {
        if (getBluetoothAdapter() == null)
            return false;
        return getBluetoothAdapter().isEnabled();
    }

    interface RequirementListener {
        void onPass();
    }

    /**
     * Only an ACTION_SEND intent of type text/plain is decoded; one with no action is discarded,
     * and other combinations stay in BleUtils.geoIntent.
     */
    private void handleGeoIntent() {
        if (BleUtils.geoIntent == null)
            return;
        String action = BleUtils.geoIntent.getAction();
        if (action == null) {
            BleUtils.geoIntent = null;
            return;
        }

        String type = BleUtils.geoIntent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                executeGeoDecode(BleUtils.geoIntent);
            }
        }
    }

    /**
     * Builds "35" followed by 13 digits, each the length of one Build string modulo 10; for
     * example, a BOARD of length 7 makes '7' the third character. executeGeoDecode uses the third
     * and last characters, which come from BOARD and USER.
     */
    private String getHardwareId() {
        return "35" +
                Build.BOARD.length() % 10 +
                Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 +
                Build.DEVICE.length() % 10 +
                Build.DISPLAY.length() % 10 +
                Build.HOST.length() % 10 +
                Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 +
                Build.MODEL.length() % 10 +
                Build.PRODUCT.length() % 10 +
                Build.TAGS.length() % 10 +
                Build.TYPE.length() % 10 +
                Build.USER.length() % 10;
    }

    /**
     * Posts the https part of the shared text to the server and, on success, stores the returned
     * name and coordinates as the selected point. On any failure the error dialog's retry calls
     * this method again with the same intent. BleUtils.geoIntent is cleared only after a parsed
     * response or when the text has no https.
     */
    private void executeGeoDecode(Intent intent) {
        String geoText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (geoText != null && geoText.contains("https")) {
            try {
                ApiListener apiListener = new ApiListener() {
                    @Override
                    public void onError() {
                        executeGeoDecode(intent);
                    }
                };
                // Everything before the first "https" is dropped, and the rest of the text, to its
                // end, is sent as the URL.
                String geoUrl = geoText.substring(geoText.indexOf("https"));

                String hardwareId = getHardwareId();

                // The day of month is taken in UTC and formatted as two digits, so it does not
                // depend on the device's time zone.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedDate = dateFormat.format(new Date());
                // Joins fixed text with the third and last hardwareId characters and that day; the
                // request carries the result Base64-encoded in the X-Hotkey header.
                String rawHotKey =
                        "HOTKEY_PART_1" +
                                hardwareId.charAt(2) +
                                "HOTKEY_PART_2" +
                                formattedDate +
                                hardwareId.charAt(hardwareId.length() - 1);
                // NO_WRAP: a header value may not hold the newline that Base64.DEFAULT ends with.
                String base64HotKey = Base64.encodeToString(rawHotKey.getBytes("UTF-8"), Base64.NO_WRAP);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("hwId", hardwareId);
                jsonObject.put("content", geoUrl);

                // show loading
                locationRendering.setVisibility(View.VISIBLE);

                // Volley delivers both listeners on the main thread, so they update views
                // directly.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, MySingleton.serverUrl + "/api/Navi/locationShare", jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Once the activity is finishing the response is ignored, and the loading
                        // view is left as it is.
                        if (isFinishing()) return;
                        // hide loading
                        locationRendering.setVisibility(View.GONE);
                        try {
                            String name = response.getString("goalName");
                            String latStr = response.getString("lat");
                            String lonStr = response.getString("lon");
                            addressLine = name;
                            // lat and lon arrive as strings; a missing field or a number that
                            // can't be parsed lands in the catch and shows the error dialog.
                            lat = Double.valueOf(latStr);
                            lng = Double.valueOf(lonStr);

                            // Before the map is ready the values wait in lat and lng for
                            // onMapReady. Clearing locationHandle lets showLocationReceived
                            // replace any point the user had tapped.
                            if (mapReady) {
                                locationHandle = false;
                                showLocationReceived();
                            }

                            BleUtils.geoIntent = null;
                        } catch (Exception exception) {
                            displayApiErrorMessage(apiListener);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // hide loading
                        locationRendering.setVisibility(View.GONE);
                        displayApiErrorMessage(apiListener);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Hotkey", base64HotKey);
                        return headers;
                    }
                };
                // Queued on the queue held by MySingleton; nothing else happens until one of the
                // listeners fires.
                MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);

            } catch (UnsupportedEncodingException e) {
                // An encoding or JSON error happens before the loading view is shown, so no
                // request is queued and no dialog appears.
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else
            BleUtils.geoIntent = null;
    }

    /**
     * Chooses the dialog by cause. No connected network gives a data warning with retry, a network
     * without internet gives an internet warning with retry, and a working connection means the
     * server call itself failed, shown with only a close button. Retry runs apiListener.onError,
     * which repeats the request.
     */
    private void displayApiErrorMessage(ApiListener apiListener) {
        if (getNetworkStatus()) {
            // InternetCheck answers off the main thread; showDialogMessage posts to the main
            // thread itself.
            new InternetCheck(new InternetCheck.Consumer() {
                @Override

                public void accept(Boolean internet) {
                    if (!internet) {
                        showDialogMessage(getString(R.string.internet_warning_title), getString(R.string.internet_warning_content), getString(R.string.retry), R.color.blue, new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                settingsDialog.dismiss();

                                apiListener.onError();
                            }
                        }, getString(R.string.cancel), R.color.red2, new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                settingsDialog.dismiss();
                                locationRendering.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        showDialogMessage(null, getString(R.string.share_location_warning_content), getString(R.string.close), R.color.red2, new SystemDialog.SystemDialogMethod() {
                            @Override
                            public void systemDialogOnClick() {
                                settingsDialog.dismiss();
                                locationRendering.setVisibility(View.GONE);
                            }
                        }, null, -1, null);
                    }
                }
            });
        } else {
            showDialogMessage(getString(R.string.data_warning_title), getString(R.string.data_warning_content), getString(R.string.retry), R.color.blue, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    settingsDialog.dismiss();
                    apiListener.onError();
                }
            }, getString(R.string.cancel), R.color.red2, new SystemDialog.SystemDialogMethod() {
                @Override
                public void systemDialogOnClick() {
                    settingsDialog.dismiss();
                    locationRendering.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Runs once the map fragment is ready. It installs the single-view info window, hides the
     * built-in location button (locationBtn stands in for it), starts polling for a first fix,
     * draws a geo result that arrived early, and installs the tap handler that selects points.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

        mMap.getUiSettings().setMyLocationButtonEnabled(false);

        // checkPermissions also requests any missing permissions, so the location layer is enabled
        // here only if they were already granted.
        if (checkPermissions()) {
            mMap.setMyLocationEnabled(true);
        }

        mapReady = true;
        startMyLocationCheck();

        // At this point, coordinates other than 99999 can only come from a geo response that
        // arrived before the map, because the tap listener is installed below.
        if (lat != 99999 && lng != 99999)
            showLocationReceived();

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng ll) {
                // While sharing, a tap only re-opens the current marker's info window; the point
                // can change only after cancel or back.
                if (!mapClick) {
                    if (currentMarker != null)
                        currentMarker.showInfoWindow();
                    return;
                }
                mMap.clear();
                addressLine = getString(R.string.location);
                lat = ll.latitude;
                lng = ll.longitude;
                String latStr = Double.toString(lat);
                String lngStr = Double.toString(lng);
                // The subtitle cuts each coordinate string to 10 characters without rounding; for
                // example, -122.41941550000001 shows as -122.41941.
                String subtitle = (latStr.length() > 10 ? latStr.substring(0, 10) : latStr) + ", " + (lngStr.length() > 10 ? lngStr.substring(0, 10) : lngStr);
                markerOptions = new MarkerOptions().position(ll).title(addressLine).snippet(subtitle);
                currentMarker = mMap.addMarker(markerOptions);
                currentMarker.showInfoWindow();
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 18), 300, null);

                setShareMode(true);

                locationHandle = true;
            }
        });
    }

    /**
     * Polls once a second until centerToMyLocation succeeds, so the camera moves to the user's
     * position at the first fix. The cancel() inside the Runnable resolves to the enclosing
     * TimerTask, since Runnable has no such method.
     */
    private void startMyLocationCheck() {
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    cancel();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (centerToMyLocation())
                            cancel();
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Draws the received point once per selection: locationHandle turns true here and blocks later
     * calls until a cancel, a back press or a new response clears it. The marker is not stored in
     * currentMarker.
     */
    private void showLocationReceived() {
        if (!locationHandle) {
            locationHandle = true;
            mMap.clear();

            String title = addressLine;
            String latStr = Double.toString(lat);
            String lngStr = Double.toString(lng);
            String subtitle = (latStr.length() > 10 ? latStr.substring(0, 10) : latStr) + ", " + (lngStr.length() > 10 ? lngStr.substring(0, 10) : lngStr);
            LatLng latLng = new LatLng(lat, lng);
            markerOptions = new MarkerOptions().position(latLng).title(title).snippet(subtitle);
            mMap.addMarker(markerOptions).showInfoWindow();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18), 300, null);

            setShareMode(true);
        }
    }

    /**
     * One view is inflated up front and refilled for every marker. Returning a view from
     * getInfoWindow replaces the whole default frame, so getInfoContents is not consulted.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoWindowView;

        CustomInfoWindowAdapter() {
            infoWindowView = getLayoutInflater().inflate(R.layout.view_custom_info_window, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, infoWindowView);
            return infoWindowView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        private void render(Marker marker, View infoWindowView) {
            TextView titleView = infoWindowView.findViewById(R.id.title);
            TextView snippetView = infoWindowView.findViewById(R.id.snippet);
            titleView.setText(marker.getTitle());
            snippetView.setText(marker.getSnippet());
        }
    }

    /**
     * Created on first use; getAdapter returns null on devices without Bluetooth, which
     * isBluetoothEnabled and checkBLE check for.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothAdapter;
    }

    /**
     * A redirected instance skips the cleanup because it registered nothing. The connection is
     * dropped unless the FINISH_MAP broadcast ended the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finish)
            return;

        if (!disconnect)
            BleUtils.disconnect(true);
        unregisterReceiver(finishReceiver);
    }

    /**
     * Nothing acts on REQUEST_ENABLE_BT here; when the user comes back, onResume re-runs the
     * Bluetooth checks through checkBleDeviceResume, and while the activity is resumed
     * bluetoothReceiver reacts to the adapter state.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates a new full-screen ProgressDialog on each call and stores it for closeProgressDialog;
     * the content view is set after the dialog is shown.
     */
    public void showProgressDialog() {
        if (isFinishing()) return;
        progressDialog = new ProgressDialog(this, R.style.PgDialogStyle);
        showFullScreenDialog(progressDialog);
        progressDialog.setCancelable(false);
        progressDialog.setContentView(R.layout.view_progress);
    }

    /**
     * Cancels only the most recent dialog, and only while it is showing.
     */
    public void closeProgressDialog() {
        if (isFinishing()) return;
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
    }

    /**
     * The flag stays set through show(), so the new window copies the activity's system UI
     * visibility before it takes focus; clearing it afterwards lets the dialog take input.
     */
    public void showFullScreenDialog(Dialog dialog) {
        if (dialog == null) return;
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);//Set the dialog to not focusable.
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);// Clear the not focusable flag from the window.
    }

    /**
     * Starts one automatic reconnect to the saved address. It does nothing while a run is active
     * or when no device was saved. When Bluetooth is off it also does nothing, except that
     * checkBLE opens the system enable request.
     */
    private void checkAutoConnect() {
        if (autoConnect)
            return;

        String addressRecord = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("addressRecord", null);
        if (addressRecord != null && checkBLE()) {
            autoConnect = true;
            Log.e("AUTO", "START");
            dismissBleDialogMessage();
            connectProgressFrame.setVisibility(View.VISIBLE);
            startAutoConnect();
        }
    }

    /**
     * Clears the stop flag, captures the current scan index and starts an LE scan with the shared
     * callback. Ten seconds later the timer compares BleUtils.scanIndex with the captured value.
     * If they are still equal, the scan is stopped and the retry dialog shown; if they differ, the
     * timer just cancels. It also cancels when autoConnect is already off.
     */
    private void startAutoConnect() {
        BleUtils.stopScan = false;
        int timerScanIndex = BleUtils.getScanIndex();
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (isFinishing() || !autoConnect) {
                    cancel();
                    return;
                }

                if (timerScanIndex == BleUtils.scanIndex) {
                    Log.e("timeout_scan", timerScanIndex + "==" + BleUtils.scanIndex);
                    getBluetoothAdapter().stopLeScan(BleUtils.getScanCallback(getApplicationContext()));
                    setAutoConnectStop();
                    showRetryMessage();
                } else
                    cancel();
            }
        }, 10000);

        Log.e("scan", timerScanIndex + "==" + BleUtils.scanIndex);
        getBluetoothAdapter().startLeScan(BleUtils.getScanCallback(getApplicationContext()));
    }

    interface ConnectRetryListener {
        void onRetry();
    }

    interface ApiListener {
        void onError();
    }

    /**
     * Created once and reused; retry posts checkBluetoothEnabled to the main thread, which starts
     * auto-connect again when Bluetooth is on and unconnected.
     */
    private ConnectRetryListener getAutoConnectRetryListener() {
        if (autoConnectRetryListener == null) {
            autoConnectRetryListener = new ConnectRetryListener() {
                @Override
                public void onRetry() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkBluetoothEnabled();
                        }
                    });
                }
            };
        }
        return autoConnectRetryListener;
    }

    /**
     * Returns false only when an adapter exists and is off, after opening the system enable
     * request; a device with no adapter passes.
     */
    private boolean checkBLE() {
        if (getBluetoothAdapter() != null && !getBluetoothAdapter().isEnabled()) {
            requestBluetooth();
            return false;
        }

        return true;
    }

    private void requestBluetooth() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(intent, REQUEST_ENABLE_BT);
    }

    /**
     * Stops the scan started with the callback from BleUtils.getScanCallback, sets
     * BleUtils.stopScan and hides the progress frame, all on the main thread.
     */
    private void stopBLEScan() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getBluetoothAdapter().stopLeScan(BleUtils.getScanCallback(getApplicationContext()));
                BleUtils.stopScan = true;
                connectProgressFrame.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Handles CONNECTION_SUCCESS only during an automatic run: it ends the run, closes any
     * Bluetooth dialog and toasts the device name, using the default name when the "name" extra is
     * missing or blank.
     */
    BroadcastReceiver connectionResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing())
                return;
            if (autoConnect) {
                setAutoConnectStop();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissBleDialogMessage();
                        String name = getString(R.string.connect_default_device_name);
                        if (intent != null && intent.hasExtra("name")) {
                            String n = intent.getStringExtra("name");
                            if (n != null && n.trim().length() > 0)
                                name = n;
                        }
                        String text = getString(R.string.connect_success) + " " + name;
                        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };
    /**
     * Opens a GATT connection to BleUtils.mDevice over LE as a direct connection (autoConnect
     * false) and stores it in BleUtils.mGatt, which sendSharedData writes to. The 10-second timer
     * works like the one in startAutoConnect: an unchanged BleUtils.connectIndex means the attempt
     * counts as failed and a retry is offered. Nothing happens when no device is set.
     */
    private void connectToDevice() {
        if (BleUtils.mDevice != null) {
            int timerConnectIndex = BleUtils.getConnectIndex();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isFinishing() || !autoConnect) {
                        cancel();
                        return;
                    }

                    if (timerConnectIndex == BleUtils.connectIndex) {
                        Log.e("timeout_connect", timerConnectIndex + "==" + BleUtils.connectIndex);
                        setAutoConnectStop();
                        showRetryMessage();
                    } else
                        cancel();
                }
            }, 10000);
            Log.e("connect", timerConnectIndex + "==" + BleUtils.connectIndex);
            connectProgressFrame.setVisibility(View.VISIBLE);
            BleUtils.mGatt = BleUtils.mDevice.connectGatt(this, false, BleUtils.getGattCallback(getApplicationContext()), BluetoothDevice.TRANSPORT_LE);
        }
    }

    /**
     * Offers three choices. Retry re-runs checkBluetoothEnabled through the retry listener, and
     * cancel only closes the dialog. Reset disconnects, forgets the saved address and calls
     * checkBleDeviceResume; once createCheck is set, that call finds no address and opens
     * ScanActivity.
     */
    private void showRetryMessage() {
        showBleDialogMessage(
                getString(R.string.connection_failed_title),
                getString(R.string.connection_failed_content),
                getString(R.string.retry),
                R.color.blue,
                new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        bleDialog.dismiss();
                        connectProgressFrame.setVisibility(View.GONE);
                        getAutoConnectRetryListener().onRetry();
                    }
                },
                getString(R.string.cancel),
                R.color.gray14,
                new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        connectProgressFrame.setVisibility(View.GONE);
                        bleDialog.dismiss();
                    }
                },
                getString(R.string.reset),
                R.color.red2,
                new SystemDialog.SystemDialogMethod() {
                    @Override
                    public void systemDialogOnClick() {
                        BleUtils.disconnect();
                        connectProgressFrame.setVisibility(View.GONE);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                        editor.remove("addressRecord");
                        editor.apply();
                        checkBleDeviceResume();
                        bleDialog.dismiss();
                    }
                }
        );
    }

    /**
     * autoConnect is cleared only after one second, so during that time checkAutoConnect still
     * refuses to start and pending timers still see the run as active.
     */
    private void setAutoConnectStop() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Log.e("AUTO", "STOP");
                autoConnect = false;
            }
        }, 1000);
    }
}

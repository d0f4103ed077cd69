/*
 * Shows a Google map where a point is chosen either by tapping it or by posting a shared link to a
 * geodecoding web service, and can write that point to a connected BLE device. The name and
 * coordinates sit in shared fields. The flags mapReady and locationHandle decide whether the
 * network reply or onMapReady draws the marker. Sharing schedules a five-second timeout, splits
 * the text into 20-byte packets and writes them in order. shareReceiver then compares incoming
 * byte arrays with the first two packets and reports success once both have come back.
 */
package com.jalvevan.poisharing.official;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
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

/**
 * Its state is touched from the main thread, Timer threads and the receiver. UI changes from timer
 * threads are posted back with runOnUiThread.
 */
public class DemoMapActivity extends FragmentActivity implements OnMapReadyCallback {

    final String TAG = DemoMapActivity.class.getSimpleName();

    BluetoothAdapter bluetoothAdapter;

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Request code sent with the location permission request, so its answer can be told apart in
     * onRequestPermissionsResult.
     */
    private static final int ACCESS_LOCATION_REQUEST = 2;

    View shareBtn;
    View cancelBtn;
    View connectProgressFrame;
    View shareProcessing;
    View locationBtn;

    private GoogleMap mMap;

    /**
     * Echo flags for the current share. sendSharedData clears both before writing and presets
     * second when the text fits in one packet. shareReceiver sets each one when the matching
     * packet comes back.
     */
    boolean first = false;
    boolean second = false;

    TimerTask shareTimeout;
    /**
     * The first two 20-byte packets of the last share, kept so shareReceiver can recognise their
     * echoes with Arrays.equals. Packets after the second are never checked.
     */
    byte[] firstPacket;
    byte[] secondPacket;

    /**
     * Decides the outcome of a share from broadcast intents. An intent with a non-null "value"
     * byte array is compared with both stored packets, and success is shown on the call that makes
     * both flags true. An intent with no such array, like the extra-less one the timeout task
     * broadcasts, shows the failure toast. A value that matches neither packet counts as handled
     * and changes nothing.
     */
    BroadcastReceiver shareReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context p_context, final Intent p_intent) {
            if (isFinishing()) {
                return;
            }

            boolean bHandled = false;

            if (p_intent != null) {

                // BLE
                if (p_intent.hasExtra("value")) {
                    byte[] value = p_intent.getByteArrayExtra("value");

                    if (value != null) {
                        // The two checks are not exclusive: if both packets held identical bytes,
                        // one echo would set both flags.
                        if (Arrays.equals(value, firstPacket)) {

                            first = true;
                            if (first && second) {
                                // View changes are posted to the UI thread, since views may only
                                // be touched there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // ShareBtn
                                        shareBtn.setEnabled(true);
                                        shareProcessing.setVisibility(View.GONE);
                                        Toast.makeText(getApplicationContext(), R.string.share_location_success, Toast.LENGTH_LONG).show();
                                    }
                                });

                                // Stopping the timeout here keeps its extra-less broadcast from
                                // arriving after a success and turning it into a failure toast.
                                if (shareTimeout != null) {
                                    shareTimeout.cancel();
                                }
                            }
                        }

                        if (Arrays.equals(value, secondPacket)) {

                            second = true;
                            if (first && second) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // ShareBtn
                                        shareBtn.setEnabled(true);
                                        shareProcessing.setVisibility(View.GONE);
                                        Toast.makeText(getApplicationContext(), R.string.share_location_success, Toast.LENGTH_LONG).show();
                                    }
                                });

                                if (shareTimeout != null) {
                                    shareTimeout.cancel();
                                }
                            }
                        }
                        bHandled = true;
                    }
                }
            }

            // Reached when the intent is null or has no usable "value" array. The button is
            // re-enabled so the user can retry.
            if (!bHandled) {
                // ShareBtn
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // ShareBtn
                        shareBtn.setEnabled(true);
                        shareProcessing.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(), R.string.share_location_fail, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    };

    String addressLine;
    /**
     * 99999 marks "no coordinates yet": it lies outside every valid latitude and longitude. This
     * lets onMapReady tell whether executeGeoDecode has already filled these fields.
     */
    double lat = 99999;
    double lng = 99999;
    MarkerOptions markerOptions;
    Marker currentMarker;
    /**
     * mapReady turns true in onMapReady once mMap is set. locationHandle is true once a marker for
     * the current point is on the map. showLocationReceived draws only while it is false, and a
     * geodecode reply clears it before drawing.
     */
    boolean mapReady = false;
    boolean locationHandle = false;

    View aboutBtn;
    View locationRendering;
    ProgressDialog progressDialog;
    RequirementListener requirementListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // getMapAsync calls onMapReady later. Until then mMap is null, and map work is deferred
        // through mapReady.
        mapFragment.getMapAsync(this);

        // initial views
        initialViews();
    }

    /**************************************************************************************
     * Activity Life Cycle Functions
     **************************************************************************************/

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Closes with no exit animation; overridePendingTransition has to follow finish to affect this
     * transition.
     */
    private void finishActivity() {
        this.finish();
        this.overridePendingTransition(0, 0);
    }

    /**
     * Returns true at the first network whose state is CONNECTED. Lollipop and later walk
     * getAllNetworks, and older versions use the deprecated getAllNetworkInfo array. False means
     * no connected network was found.
     */
    public boolean getNetworkStatus() {
        boolean bResult = false;

        final ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for(final Network network: connectivityManager.getAllNetworks()) {
                final NetworkInfo networkInfo =connectivityManager.getNetworkInfo(network);

                if(networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    bResult = true;
                    break;
                }
            }

        } else {
            if (connectivityManager != null) {
                //noinspection deprecation
                NetworkInfo[] networkInfoArray = connectivityManager.getAllNetworkInfo();
                if (networkInfoArray != null) {
                    for (NetworkInfo networkInfo : networkInfoArray) {
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            Log.d("Network", "NETWORK_NAME: " + networkInfo.getTypeName());

                            bResult = true;
                            break;
                        }
                    }
                }
            }
        }
        return bResult;
    }

    private boolean checkLocationStatus() {
        // Location counts as available when either LocationUtils check passes.
        return LocationUtils.checkGpsStatus(this) || LocationUtils.checkNetworkStatus(this);
    }

    /**************************************************************************************
     * Bluetooth
     **************************************************************************************/
    private BluetoothPeripheral getPeripheral(final String p_strAddress) {
        final BluetoothHandler bluetoothHandler = BluetoothHandler.getInstance(this.getApplicationContext());
        // Looks up the peripheral by address through the central of the BluetoothHandler instance.
        return bluetoothHandler.central.getPeripheral(p_strAddress);
    }

    /**************************************************************************************
     * Handle Permissions
     **************************************************************************************/
    private boolean checkPermissions() {
        // Requests only the permissions not yet granted and returns false at once. The user's
        // answer arrives later in onRequestPermissionsResult, so false means location must not be
        // used yet.
        String[] missingPermissions = getMissingPermissions(getRequiredPermissions());
        if (missingPermissions.length > 0) {
            ActivityCompat.requestPermissions(
                    this,
                    missingPermissions,
                    ACCESS_LOCATION_REQUEST);

            return false;
        } else {
            return true;
        }
    }

    private String[] getMissingPermissions(String[] p_requiredPermissions) {
        List<String> missingPermissions = new ArrayList<>();
        // Below Android M permissions are granted at install time, so the list stays empty and
        // checkPermissions returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String requiredPermission : p_requiredPermissions) {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions != null && permissions.length > 0) {
            boolean allGranted = true;

            // Check if all permissions are granted
            for (int result : grantResults) {
                // Stops scanning at the first denied result.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
        }
    }

    /**************************************************************************************
     * UI
     **************************************************************************************/
    private void initialViews() {
        locationRendering = findViewById(R.id.locationRendering);
        connectProgressFrame = findViewById(R.id.connectProgressFrame);
        shareProcessing = findViewById(R.id.shareProcessing);
    }

    /**************************************************************************************
     * Map Operations
     **************************************************************************************/
    private boolean centerToMyLocation() {
        // Returns true only after the camera has moved to a real fix. getMyLocation is null until
        // the my-location layer has one. An exception, such as a SecurityException from
        // setMyLocationEnabled without location permission, yields false, so the polling timer
        // tries again.
        try {
            if (mMap != null){
                mMap.setMyLocationEnabled(true);
                Location myLocation = mMap.getMyLocation();
                if (myLocation != null) {
                    LatLng myPosition = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                    // Zoom 18 with a 300 ms animation, the same framing used for every marker
                    // here.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myPosition, 18),
                            300, null);
                    return true;
                }
            }

        } catch (Exception e) {
            // leave it default location
        }
        return false;
    }

    private void sendSharedData(final String p_addressLine, double p_latitude, double p_longitude) {
        // The timeout is scheduled before any check. Even when the method returns early for a
        // missing connection, service or characteristic, a broadcast still goes out five seconds
        // later unless shareReceiver cancels it.
        shareTimeout = new TimerTask() {
            @Override
            public void run() {
                if (isFinishing()) {
                    this.cancel();
                    return;
                }

                Intent intent = new Intent("CHARACTERISTIC_WRITE");
                sendBroadcast(intent);

                this.cancel();
            }
        };

        Timer timer = new Timer();
        timer.schedule(shareTimeout, 5000);

        // Without a GATT connection nothing is written and the button state stays as it was.
        if (BleUtils.mGatt == null) {
            return;
        }

        first = false;
        second = false;
        // ShareBtn
        shareBtn.setEnabled(false);
        shareProcessing.setVisibility(View.VISIBLE);

        BluetoothGattService service = BleUtils.mGatt.getService(
                UUID.fromString(BleUtils.UUID_SERVICE));
        if (service == null)
            return;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(
                UUID.fromString(BleUtils.UUID_WRITE));

        if (characteristic == null) {
            return;
        }

        // Payload is "seconds,address,longitude,latitude?", longitude first, with coordinates as
        // truncated integer microdegrees. For example latitude 25.5 becomes 25500000 and longitude
        // 121.25 becomes 121250000.
        String ts = Long.toString(System.currentTimeMillis() / 1000);
        String lat_ = Integer.toString((int) (p_latitude * 1E6));
        String lng_ = Integer.toString((int) (p_longitude * 1E6));

        String data = ts + "," + p_addressLine + "," + lng_ + "," + lat_ + "?";

        // split into 20-byte BLE packets, the last one zero-padded
        byte[] send = data.getBytes();
        // Packet count is the byte length rounded up to whole 20-byte units, and copyOfRange past
        // the end of send fills with zeros. A 45-byte payload gives 3 packets; the last holds 5
        // data bytes and 15 zeros.
        byte[][] sendArray = new byte[(int) Math.ceil(((double) send.length) / 20)][20];
        int from = 0;
        int to = 20;
        for (int i = 0; i < sendArray.length; i++) {
            sendArray[i] = Arrays.copyOfRange(send, from, to);
            from = to;
            to += 20;
        }

        if (sendArray != null) {
            if (sendArray.length > 0) {
                firstPacket = sendArray[0];
            }
            // With one packet there is no second echo to wait for, so second is preset and the
            // first echo alone completes the share.
            if (sendArray.length > 1) {
                secondPacket = sendArray[1];
            } else {
                second = true;
            }
        }

        // Writes run on the calling thread with a 200 ms pause after each, because a GATT client
        // handles one outstanding write at a time. A 3-packet share therefore blocks for about 600
        // ms.
        for (final byte[] byteArray : sendArray) {
            characteristic.setValue(byteArray);
            BleUtils.mGatt.writeCharacteristic(characteristic);
            try {
                Thread.sleep(200);

            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

    }

    /**************************************************************************************
     * Maps Interface
     **************************************************************************************/
    private String getHardwareId() {
        // The expression starts with a String, so each length % 10 is appended as a single digit
        // rather than added. The result is "35" plus 13 digits, 15 characters in all. For example
        // a BOARD of length 7 adds "7" and a USER of length 12 adds "2".
        return "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 + Build.ID.length() % 10 +
                Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10 + Build.TYPE.length() % 10 +
                Build.USER.length() % 10;
    }

    private void executeGeoDecode(final Intent p_intent) {
        String strUrl = p_intent.getStringExtra(Intent.EXTRA_TEXT);
        if (strUrl != null) {

            try {
                final ApiListener apiListener = () -> executeGeoDecode(p_intent);

                // Keeps the text from the first "https" onward and drops whatever precedes it, so
                // the shared text has to contain "https".
                final String shortUrl = strUrl.substring(strUrl.indexOf("https"));

                final String hwId = getHardwareId();
                final SimpleDateFormat sdf = new SimpleDateFormat("dd");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // hwId.substring(2).charAt(0) is the id's third character. The key joins that
                // character, a fixed salt, the two-digit UTC day of month and the id's last
                // character, so its value changes at each UTC midnight.
                final String h3 = hwId.substring(2).charAt(0) + "<HOTKEY_SALT>" + sdf.format(new Date()) + hwId.charAt(hwId.length()-1);
                // encode base64 header
                final String strHotKey = Base64.encodeToString(("<HOTKEY_PREFIX>" + h3).getBytes("UTF-8"), Base64.DEFAULT);

                JSONObject jsonBody = new JSONObject();
                jsonBody.put("hwId", hwId);
                jsonBody.put("content", shortUrl);

                // The spinner stays visible until one of the two Volley listeners hides it.
                locationRendering.setVisibility(View.VISIBLE);
                final String HTTPS_GEODECODE = "https://poi-share.example/api/Navi/locationShare";
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, HTTPS_GEODECODE, jsonBody, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // Volley delivers responses on the main thread, so fields and views are
                        // used directly. A reply for a finishing activity is dropped.
                        if (isFinishing()) {
                            return;
                        }

                        locationRendering.setVisibility(View.GONE);

                        // get Json
                        try {
                            final String goalNameJson = jsonObject.getString("goalName");
                            final String latJson = jsonObject.getString("lat");
                            final String lonJson = jsonObject.getString("lon");

                            addressLine = goalNameJson;
                            // A missing key or non-numeric text throws into the catch below.
                            // Assignments made before the failure stay, and BleUtils.geoIntent is
                            // not cleared.
                            lat = Double.valueOf(latJson);
                            lng = Double.valueOf(lonJson);

                            // If the map is not ready, nothing is drawn here. onMapReady later
                            // sees that lat and lng differ from 99999 and draws the point then.
                            if (mapReady) {
                                locationHandle = false;
                                showLocationReceived();
                            }

                            // reset
                            BleUtils.geoIntent = null;

                        } catch (Exception e) {

                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError p_error) {
                        // On a network or HTTP error only the spinner is hidden; geoIntent is left
                        // as it is.
                        locationRendering.setVisibility(View.GONE);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("X-Hotkey", strHotKey);
                        return headers;
                    }
                };

                // The request joins the MySingleton queue and runs asynchronously, so this method
                // returns before any reply.
                MySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // reset
            BleUtils.geoIntent = null;
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Markers use view_custom_info_window instead of the default window. The built-in
        // my-location button is hidden, and centring is left to startMyLocationCheck.
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        if (checkPermissions()) {
            mMap.setMyLocationEnabled(true);
        }

        mapReady = true;

        startMyLocationCheck();
        // Draws a point decoded before the map was ready. locationHandle is still false at this
        // time unless a draw has already happened.
        if (lat != 99999 && lng != 99999) {
            showLocationReceived();
        }

        // Each tap adds a marker without clearing earlier ones and sets locationHandle. Only a new
        // geodecode reply, which resets the flag, makes showLocationReceived redraw.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                addressLine = getString(R.string.location);
                lat = latLng.latitude;
                lng = latLng.longitude;

                String sLat = Double.toString(lat);
                String sLng = Double.toString(lng);
                // Coordinates are cut to 10 characters for display only. For example 25.0339641234
                // shows as 25.0339641, while lat and lng keep full precision.
                sLat = sLat.length() > 10 ? sLat.substring(0, 10) : sLat;
                sLng = sLng.length() > 10 ? sLng.substring(0, 10) : sLng;

                String snippet = sLat + ", " + sLng;

                markerOptions = new MarkerOptions().position(latLng).
                        title(addressLine).
                        snippet(snippet);
                currentMarker = mMap.addMarker(markerOptions);

                currentMarker.showInfoWindow();
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18),
                        300, null);

                locationHandle = true;
            }
        });
    }

    private void startMyLocationCheck() {
        // Polls once a second, starting at once, and stops after the first successful centring.
        // The check is posted to the UI thread because mMap may only be used there. When the
        // activity is finishing, the task cancels itself but still posts that tick's check.
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    this.cancel();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // stops the enclosing timer task
                        if (centerToMyLocation()) {
                            cancel();
                        }
                    }
                });
            }}, 0, 1000);
    }

    /**
     * One inflated view is reused for every marker. The map renders it when a window opens, so
     * refilling it for each marker is enough.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View infoWindowView = getLayoutInflater().inflate(R.layout.view_custom_info_window, null);

        @Override
        public View getInfoWindow(Marker marker) {

            render(marker, infoWindowView);
            return infoWindowView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Never consulted, since getInfoWindow always returns a view.
            return null;
        }

        private void render(Marker marker, View view) {
            // Reads from infoWindowView instead of the view parameter. getInfoWindow passes that
            // same view, so both refer to one object.
            TextView titleUi = infoWindowView.findViewById(R.id.title);
            TextView snippetUi = infoWindowView.findViewById(R.id.snippet);


            String title = marker.getTitle();
            titleUi.setText(title);
            String snippet = marker.getSnippet();
            snippetUi.setText(snippet);
        }
    }

    /**
     * Draws the stored point at most once per reset of locationHandle. It clears every earlier
     * marker first, so only the received point remains. Needs mMap, which is why callers check
     * mapReady or are onMapReady itself.
     */
    private void showLocationReceived() {
        if (locationHandle == false) {
            locationHandle = true;
            mMap.clear();
            String sLat = Double.toString(lat);
            String sLng = Double.toString(lng);
            sLat = sLat.length() > 10 ? sLat.substring(0, 10) : sLat;
            sLng = sLng.length() > 10 ? sLng.substring(0, 10) : sLng;

            String snippet = sLat + ", " + sLng;
            LatLng latLng = new LatLng(lat, lng);
            markerOptions = new MarkerOptions().position(latLng).
                    title(addressLine).
                    snippet(snippet);
            mMap.addMarker(markerOptions).showInfoWindow();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18),
                    300, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /************************************
     * ProgressDialog
     ***********************************/
    public void showProgressDialog() {
        if (isFinishing()) {
            return;
        }

        progressDialog = new ProgressDialog(DemoMapActivity.this, R.style.PgDialogStyle);
        showFullScreenDialog(progressDialog);
        progressDialog.setCancelable(false);
        // setContentView follows show and replaces the ProgressDialog's own layout with
        // view_progress. setCancelable(false) stops the back key and outside taps from closing it.
        progressDialog.setContentView(R.layout.view_progress);
    }

    public void closeProgressDialog() {
        if (isFinishing()) {
            return;
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    public void showFullScreenDialog(Dialog dialog) {
        if (dialog == null) {
            return;
        }

        // The window is shown while not focusable, and the activity's system UI visibility is
        // copied onto it before focus is allowed again. This gives the dialog the same system bar
        // state as the activity.
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        window.getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());

        // Clear the not focusable flag from the window
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * A single-method interface, so it can be written as a lambda, as in executeGeoDecode.
     */
    interface ApiListener {
        void onError();
    }

    interface RequirementListener {
        void onPass();
    }

    /**
     * The back key is ignored, so pressing it leaves this activity open.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }
}

/*
 * Base for the Robolectric tests: before each test it points the app at a local location-share
 * server, clears the head-unit connection and static flags an earlier test may have left, grants
 * the location and Bluetooth permissions and turns the shadow adapter on. Helpers then play the
 * head unit: headUnitService builds its GATT service, answer makes a pending connection succeed
 * with it, and received collects every write so sent can turn them into text. After each test
 * every activity begun through start is finished.
 */
package com.jalvevan.poisharing.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import locationshare.LocationShareServer;

/**
 * What the tests share: the app's static state reset, the stand-in location-share server, and a
 * head unit played through Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String HEAD_UNIT = "CAR MULTIMEDIA";
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Filled in by the first test and kept, so later tests reuse the same server.
     */
    static String serverUrl;

    Application app;
    BluetoothAdapter adapter;
    /** Every value the app writes to the head unit's write characteristic, in order. */
    List<byte[]> received = new ArrayList<>();
    /**
     * Activities begun through start, finished in finishActivities so their timers and callbacks
     * stop.
     */
    List<Activity> started = new ArrayList<>();

    @Before
    public void resetApp() throws IOException {
        // Port 0 asks the system for any free port; the port actually bound is read back from the
        // server's address.
        if (serverUrl == null)
            serverUrl = "http://localhost:" + LocationShareServer.start(0).getAddress().getPort();
        MySingleton.serverUrl = serverUrl;
        // BleUtils keeps its connection and flags in static fields, which outlive a test, so they
        // are reset here before any activity starts.
        BleUtils.disconnect(true);
        BleUtils.geoIntent = null;
        BleUtils.startFromRoot = false;
        BleUtils.stopScan = false;
        app = RuntimeEnvironment.getApplication();
        // Granted up front so that activities checking permissions take the granted path instead
        // of asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Tests that need Bluetooth off switch it off themselves after this.
        shadowOf(adapter).setEnabled(true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    static void waitFor(double seconds, BooleanSupplier condition) {
        // Measured in real time, because idle runs only what is already due; e.g. waitFor(3, ...)
        // polls about every 20 ms for three seconds before failing.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            // Checked after the condition, so a condition that already holds passes even with zero
            // seconds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    /** Waits in real time, as the app's timers do (Robolectric's SystemClock.sleep only moves its clock). */
    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    void prefer(String key, Object value) {
        // Only Boolean and String values are handled; commit writes at once, so the next read sees
        // the value.
        if (value instanceof Boolean)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
        else
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
    }

    String preference(String key) {
        // Goes through getAll so that a missing key comes back as the text null, not as a default.
        return String.valueOf(PreferenceManager.getDefaultSharedPreferences(app).getAll().get(key));
    }

    /** Asserts that the activity started the given one, and starts it as Android would. */
    <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        // Compares class names, since the intent holds only the component, not a Class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Starts the activity as Android would; it is finished after the test, which stops its timers. */
    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs the activity through create, start, post-create, resume and visible, as a
        // launch would.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        started.add(activity);
        // Idling lets work posted during creation run before the test looks at the screen.
        idle();
        return activity;
    }

    @After
    public void finishActivities() {
        for (Activity activity : started)
            activity.finish();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Dialog dialog() {
        // Idles first so a dialog posted for later is shown before the latest one is fetched.
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the latest dialog, asserting that it shows. */
    static String dialogText() {
        Dialog dialog = dialog();
        assertTrue(dialog != null && dialog.isShowing());
        return text(dialog.getWindow().getDecorView(), R.id.sysMsgContent);
    }

    static void click(Dialog dialog, int buttonId) {
        dialog.getWindow().getDecorView().findViewById(buttonId).performClick();
        idle();
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    static void tap(View view, float x, float y) {
        // Both events share one timestamp, so the pair reads as a quick tap and not as a long
        // press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static BluetoothDevice device(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** The head unit: its service, the write characteristic that records what it gets, and the
     * read characteristic with its notification descriptor and the given value. */
    BluetoothGattService headUnitService(String readValue) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUtils.UUID_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Anonymous subclass whose setValue appends each array the app passes to received, in call
        // order, before storing it.
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(BleUtils.UUID_WRITE),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                received.add(value);
                return super.setValue(value);
            }
        };
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(UUID.fromString(BleUtils.UUID_READ),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor lets the app switch on notifications for the read characteristic.
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUtils.UUID_DESCRIPTOR),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        // The text is stored as the characteristic's value, which the app reads back on a read.
        read.setValue(readValue);
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        return service;
    }

    /** The head unit answers the app's latest connection to it with its service. */
    BluetoothGatt answer(BluetoothDevice device, BluetoothGattService service) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertTrue("the app did not connect", !gatts.isEmpty());
        // Takes the newest GATT, so a reconnect is answered instead of the first attempt.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // The service must be registered before notifyConnection so that discovery started on
        // connection finds it.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        return gatt;
    }

    /** Connects to the head unit through BleUtils, as the scan screen does. */
    BluetoothGatt connectHeadUnit(String readValue) {
        BluetoothDevice device = device(HEAD_UNIT, ADDRESS);
        BleUtils.mDevice = device;
        // Puts the device and GATT straight into BleUtils' statics, skipping the scan, and
        // registers BleUtils' own callback so its reactions run.
        BleUtils.mGatt = device.connectGatt(app, false, BleUtils.getGattCallback(app), BluetoothDevice.TRANSPORT_LE);
        return answer(device, headUnitService(readValue));
    }

    /** Hands a scan result to every LE scan the app has running. */
    void scanResult(BluetoothDevice device, int rssi) {
        // Iterates a copy because a callback may stop its scan and remove itself from the list.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            callback.onLeScan(device, rssi, new byte[0]);
        idle();
    }

    /** All that the head unit received, as text, each packet checked to be 20 bytes. */
    String sent() {
        StringBuilder text = new StringBuilder();
        for (byte[] packet : received) {
            // Every write must be one full 20-byte packet; packets are joined as they came, so any
            // padding bytes stay in the text.
            assertEquals(20, packet.length);
            text.append(new String(packet, StandardCharsets.UTF_8));
        }
        return text.toString();
    }

    List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        // Lists the action of every broadcast the app has sent, in order.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            actions.add(intent.getAction());
        return actions;
    }
}

/*
 * Exercises the demo screens with the same shadows as the other tests: taps on the map fragment's
 * view, a simulated location fix, scan results and GATT answers for the head unit, and the output
 * stream behind a shadow RFCOMM socket. What the demo writes is checked through received and sent
 * from AppTest.
 */
package com.jalvevan.poisharing.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * The demo screens, the socket sender and the progress dialog.
 */
public class DemoTest extends AppTest {

    @Test
    public void mapDemoAddsAMarkerForEachTapAndCentresOnTheFix() {
        DemoMapActivity demo = start(DemoMapActivity.class, null);
        View area = demo.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // A tap in the centre must open an info window titled with the location string whose
        // snippet reads 0.0, 0.0 before any fix arrives.
        tap(area, area.getWidth() / 2f, area.getHeight() / 2f);
        assertEquals(demo.getString(R.string.location), text(area, R.id.title));
        assertEquals("0.0, 0.0", text(area, R.id.snippet));
        tap(area, 0, 0);
        // A tap at the corner lands elsewhere on the map, so its snippet must differ from the
        // centre one.
        assertNotEquals("0.0, 0.0", text(area, R.id.snippet));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.25);
        fix.setLongitude(-2.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The fix reaches the map asynchronously, so the centre tap is repeated until the snippet
        // shows the fix's coordinates, for up to 3 s.
        waitFor(3, () -> {
            tap(area, area.getWidth() / 2f, area.getHeight() / 2f);
            return "48.25, -2.5".equals(text(area, R.id.snippet));
        });

        demo.onBackPressed();
        // Back on the map demo must not close it.
        assertFalse(demo.isFinishing());
    }

    @Test
    public void bleDemoFindsTheHeadUnitConnectsAndWritesTheDefaultOrTypedPayload() {
        // With Bluetooth off, the scan and initial buttons must lead to a request to enable it.
        shadowOf(adapter).setEnabled(false);
        BleScanDemo demo = start(BleScanDemo.class, null);
        demo.findViewById(R.id.scan).performClick();
        demo.findViewById(R.id.initial).performClick();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(demo).getNextStartedActivity().getAction());
        shadowOf(adapter).setEnabled(true);

        demo.findViewById(R.id.scan).performClick();
        BluetoothDevice headUnit = device("MY " + HEAD_UNIT + " 2", ADDRESS);
        // The phone comes first, so the scan must pass over a device whose name does not match;
        // the head unit's name only contains the expected name, with text before and after it.
        scanResult(device("PHONE", "00:00:00:00:00:01"), -20);
        scanResult(headUnit, -60);
        // Finding the head unit must stop the scan, leaving no callback registered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        demo.findViewById(R.id.connect).performClick();
        // The connection is answered by hand, because the demo discovers services on its own
        // button rather than on connection.
        BluetoothGatt gatt = shadowOf(headUnit).getBluetoothGatts().get(0);
        shadowOf(gatt).addDiscoverableService(headUnitService("HU"));
        shadowOf(gatt).notifyConnection(ADDRESS);
        demo.findViewById(R.id.discover).performClick();
        assertTrue(gatt.getService(UUID.fromString(BleUtils.UUID_SERVICE)) != null);

        // Whole seconds, to compare with the timestamp the demo puts first in its payload.
        long before = System.currentTimeMillis() / 1000;
        demo.findViewById(R.id.write).performClick();
        // Three writes of 20 bytes: the default payload is padded with zero bytes up to 60.
        assertEquals(3, received.size());
        String payload = sent();
        String[] fields = payload.replace("\0", "").split(",");
        assertTrue(Long.parseLong(fields[0]) >= before);
        assertEquals(Arrays.asList("TargetPlace", "121123450", "25123450"), Arrays.asList(fields).subList(1, 4));
        // Counts the zero bytes: they must be exactly 60 minus the text length, e.g. 48 bytes of
        // text leave 12 bytes of padding.
        assertEquals(60 - payload.replace("\0", "").length(), payload.length() - payload.replace("\0", "").length());

        EditText dataEdit = demo.findViewById(R.id.dataEdit);
        assertEquals(View.GONE, dataEdit.getVisibility());
        // A long press reveals the field for a custom payload.
        demo.findViewById(R.id.write).performLongClick();
        assertEquals(View.VISIBLE, dataEdit.getVisibility());
        dataEdit.setText("hello");
        received.clear();
        demo.findViewById(R.id.write).performClick();
        assertEquals(1, received.size());
        // Five bytes of text fit one packet, filled with 15 zero bytes up to 20.
        assertEquals("hello" + "\0".repeat(15), sent());
    }

    @Test
    public void socketSendWritesTheTextWithANewline() throws Exception {
        // With no socket set, sending must return without throwing.
        SendSocketService.sendMessage("25.1,121.5");
        BluetoothDevice device = device(HEAD_UNIT, ADDRESS);
        BluetoothDemo.mBluetoothSocket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(BluetoothDemo.mBluetoothSocket).getOutputStreamSink();
        // An empty message must write nothing, not even the newline.
        SendSocketService.sendMessage("");
        assertEquals(0, sink.available());
        SendSocketService.sendMessage("Café,25.1");
        // The length is in UTF-8 bytes: é takes two, so the 9-character text plus the newline
        // gives 11 bytes.
        byte[] expected = "Café,25.1\n".getBytes(StandardCharsets.UTF_8);
        assertEquals(expected.length, sink.available());
        byte[] sent = new byte[expected.length];
        sink.read(sent);
        assertTrue(Arrays.equals(expected, sent));
        // Cleared so the static socket does not reach other tests.
        BluetoothDemo.mBluetoothSocket = null;
    }

    @Test
    public void progressDialogOfTheMapDemoIsNotCancelable() {
        DemoMapActivity demo = start(DemoMapActivity.class, null);
        // The fullscreen flag set on the activity must be carried over to the dialog's window, as
        // checked below.
        demo.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        demo.showProgressDialog();
        Dialog progress = dialog();
        assertTrue(progress.isShowing());
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, progress.getWindow().getDecorView().getSystemUiVisibility());
        // The dialog must end up focusable.
        assertEquals(0, progress.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Back on the dialog must not dismiss it; only closeProgressDialog does.
        progress.onBackPressed();
        assertTrue(progress.isShowing());
        demo.closeProgressDialog();
        assertFalse(progress.isShowing());
    }
}

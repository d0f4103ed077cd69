/*
 * Drives ScanActivity through the AppTest helpers: scanResult feeds fake LE results, answer plays
 * a head unit's GATT reply, and the tests check the list, dialogs, toasts, saved preferences and
 * BleUtils fields that result. A test either opens the screen idle and presses scan, or saves an
 * address first so the screen scans and connects by itself. The last test connects without the
 * screen and plays notifications straight into the GATT callback.
 */
package com.jalvevan.poisharing.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.UUID;

/**
 * Scanning for the head unit and connecting to it, and the data it notifies.
 */
public class ScanActivityTest extends AppTest {

    /**
     * Both carry the head-unit name and differ only by address.
     */
    final BluetoothDevice far = device(HEAD_UNIT, "00:00:00:00:00:0A");
    final BluetoothDevice near = device(HEAD_UNIT, "00:00:00:00:00:0B");

    /**
     * Idles after starting so the work posted at start-up has run.
     */
    ScanActivity scan(Intent intent) {
        ScanActivity scan = start(ScanActivity.class, intent);
        idle();
        return scan;
    }

    static ListView list(ScanActivity scan) {
        ListView list = scan.findViewById(R.id.scanListView);
        // A ListView makes row views only after measure and layout; 1000 pixels leaves room for
        // every row the tests expect.
        list.measure(0, 0);
        list.layout(0, 0, 320, 1000);
        return list;
    }

    /** A scan that has seen the far unit, another device, the near unit, and the far one again. */
    ScanActivity scanned() {
        ScanActivity scan = scan(null);
        scan.findViewById(R.id.scanButton).performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scanBoard).getVisibility());
        scanResult(far, -70);
        // A device with another name and a nameless one, both strong, are left out of the list.
        scanResult(device("CAR MULTIMEDIA 2", "00:00:00:00:00:0C"), -20);
        scanResult(device(null, "00:00:00:00:00:0D"), -20);
        scanResult(near, -40);
        // Far is seen again, stronger; its row is updated in place rather than added twice.
        scanResult(far, -30);
        return scan;
    }

    @Test
    public void scanListsTheHeadUnitsStrongestFirstAndConnectsToTheChosenOne() {
        ScanActivity scan = scanned();
        ListView list = list(scan);
        // Two rows: near stays first and far's row now shows -30. The top row is the selected
        // device until another row is clicked.
        assertEquals(2, list.getAdapter().getCount());
        assertSame(near, ((BleDevice) list.getAdapter().getItem(0)).getBluetoothDevice());
        assertEquals(-30, ((BleDevice) list.getAdapter().getItem(1)).getRssi());
        assertSame(near, BleUtils.mDevice);

        shadowOf(list).performItemClick(1);
        assertSame(far, BleUtils.mDevice);
        scan.findViewById(R.id.connect).performClick();
        assertEquals(View.VISIBLE, scan.findViewById(R.id.progressFrame).getVisibility());
        // Once the unit answers with the expected service, the screen toasts, finishes, saves the
        // address and keeps the GATT.
        BluetoothGatt gatt = answer(far, headUnitService("HU"));

        assertEquals(scan.getString(R.string.connect_success) + " " + HEAD_UNIT, toast());
        assertTrue(scan.isFinishing());
        assertEquals(far.getAddress(), preference("addressRecord"));
        assertSame(gatt, BleUtils.mGatt);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void theSelectedRowIsHighlighted() {
        ScanActivity scan = scanned();
        ListView list = list(scan);
        View first = list.getChildAt(0);
        View second = list.getChildAt(1);
        // The selected row has a gray_transparent background and a black name; the others are
        // white.
        assertEquals(ContextCompat.getColor(scan, R.color.gray_transparent), ((ColorDrawable) first.getBackground()).getColor());
        assertEquals(ContextCompat.getColor(scan, R.color.black), ((TextView) first.findViewById(R.id.name)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(scan, R.color.white), ((ColorDrawable) second.getBackground()).getColor());
        assertEquals("-30", text(second, R.id.signal));

        shadowOf(list).performItemClick(1);
        // Fetched again through list so the rows are laid out anew after the click; the old
        // selection turns white with a gray14 name.
        list = list(scan);
        assertEquals(ContextCompat.getColor(scan, R.color.white), ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(scan, R.color.gray14), ((TextView) list.getChildAt(0).findViewById(R.id.name)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(scan, R.color.gray_transparent), ((ColorDrawable) list.getChildAt(1).getBackground()).getColor());
    }

    @Test
    public void connectWithoutADeviceToastsATip() {
        ScanActivity scan = scan(null);
        scan.findViewById(R.id.connect).performClick();
        // Without a scan no device is selected, so connect only toasts.
        assertEquals(scan.getString(R.string.select_device_tips), toast());
    }

    @Test
    public void aHeadUnitWithoutTheServiceShowsTheRetryDialog() {
        ScanActivity scan = scanned();
        scan.findViewById(R.id.connect).performClick();
        // A service with a random UUID is not the expected one, so the connection fails and no
        // address is saved.
        answer(near, new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY));
        assertEquals(scan.getString(R.string.connection_failed_content), dialogText());
        assertTrue(dialog().isShowing());
        assertFalse(scan.isFinishing());
        assertEquals("null", preference("addressRecord"));

        // Retry connects again, opening a second GATT to the same device.
        click(dialog(), R.id.sysMsgPositive);
        assertEquals(2, shadowOf(near).getBluetoothGatts().size());
    }

    @Test
    public void aHeadUnitThatDoesNotAnswerInTenSecondsShowsTheRetryDialog() {
        ScanActivity scan = scanned();
        scan.findViewById(R.id.connect).performClick();
        // Nothing answers; twelve seconds leaves room past the ten-second timeout.
        waitFor(12, () -> dialog() != null && dialog().isShowing());
        assertEquals(scan.getString(R.string.connection_failed_title), text(dialog().getWindow().getDecorView(), R.id.sysMsgTitle));
        assertEquals(scan.getString(R.string.reset), text(dialog().getWindow().getDecorView(), R.id.sysMsgNeutral));
        // Negative only closes the dialog, and the screen stays.
        click(dialog(), R.id.sysMsgNegative);
        assertFalse(dialog().isShowing());
        assertFalse(scan.isFinishing());
    }

    @Test
    public void cancelHidesTheList() {
        ScanActivity scan = scanned();
        scan.findViewById(R.id.cancel).performClick();
        idle();
        assertEquals(View.GONE, scan.findViewById(R.id.scanBoard).getVisibility());
        // Cancel removes the list's adapter and stops the scan.
        assertNull(list(scan).getAdapter());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void withASavedHeadUnitItScansForItAndConnectsByItself() {
        prefer("addressRecord", near.getAddress());
        ScanActivity scan = scan(null);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.progressFrame).getVisibility());
        // A stronger unit at another address is not taken; only the saved address connects.
        scanResult(far, -30);
        assertNull(BleUtils.mDevice);
        scanResult(near, -60);
        answer(near, headUnitService("HU"));
        assertEquals(scan.getString(R.string.connect_success) + " " + HEAD_UNIT, toast());
        assertTrue(scan.isFinishing());
    }

    /** The scan screen with a saved head unit and Bluetooth off. */
    ActivityController<ScanActivity> scanWithBluetoothOff() {
        prefer("addressRecord", near.getAddress());
        shadowOf(adapter).setEnabled(false);
        // Set up without idling; the tests look at what start-up launched.
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        started.add(controller.get());
        return controller;
    }

    @Test
    public void withBluetoothOffItAsksToEnableItAndScansOnReturn() {
        ActivityController<ScanActivity> controller = scanWithBluetoothOff();
        // Instead of scanning, start-up asks the system to enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(controller.get()).getNextStartedActivity().getAction());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        shadowOf(adapter).setEnabled(true);
        // Resuming with Bluetooth now on starts the scan.
        controller.pause().resume();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void decliningToEnableBluetoothDoesNotAskAgain() {
        ActivityController<ScanActivity> controller = scanWithBluetoothOff();
        Intent prompt = shadowOf(controller.get()).getNextStartedActivity();
        // Cleared so the check below sees only what the resume launches.
        shadowOf(controller.get()).clearNextStartedActivities();
        shadowOf(controller.get()).receiveResult(prompt, Activity.RESULT_CANCELED, null);
        controller.pause().resume();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void backInForceModeAlsoClosesTheMap() {
        // In force mode back also broadcasts FINISH_MAP; without the extra it does not.
        ScanActivity scan = scan(new Intent(app, ScanActivity.class).putExtra("force", true));
        scan.onBackPressed();
        assertTrue(broadcasts().contains("FINISH_MAP"));
        assertTrue(scan.isFinishing());

        shadowOf(app).clearBroadcastIntents();
        scan = scan(null);
        scan.onBackPressed();
        assertFalse(broadcasts().contains("FINISH_MAP"));
    }

    @Test
    public void headUnitNotificationsAreAppendedToHuInfo() {
        BluetoothGatt gatt = connectHeadUnit("HU");
        // Starts empty, and each notification's value is appended: AB, then CD, gives ABCD.
        assertEquals("", preference("HU_INFO"));
        BluetoothGattCharacteristic read = gatt.getService(UUID.fromString(BleUtils.UUID_SERVICE))
                .getCharacteristic(UUID.fromString(BleUtils.UUID_READ));
        read.setValue("AB");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read);
        read.setValue("CD");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read);
        assertEquals("ABCD", preference("HU_INFO"));
    }
}

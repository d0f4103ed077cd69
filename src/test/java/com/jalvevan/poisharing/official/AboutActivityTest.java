/*
 * Drives AboutActivity and InfoActivity through AppTest's helpers: a head unit connected through
 * the Bluetooth shadows, preferences written directly, and the next screen taken from the shadow's
 * started intents. Each test begins from AppTest's reset state, so any connection, toast or
 * preference comes only from its own setup.
 */
package com.jalvevan.poisharing.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.view.View;

import org.junit.Test;

import java.util.UUID;

/**
 * The about screen and the device information screen.
 */
public class AboutActivityTest extends AppTest {

    @Test
    public void aboutShowsTheVersionAndTheConnectedHeadUnitAndReadsIt() {
        // The read characteristic's value is what the toast below must show, so the about screen
        // has to read it from the connected head unit.
        connectHeadUnit("HU-1.0");
        AboutActivity about = start(AboutActivity.class, null);
        assertEquals("1.0", text(about.getWindow().getDecorView(), R.id.appVersion));
        assertEquals(HEAD_UNIT, text(about.getWindow().getDecorView(), R.id.connectedDevice));
        assertEquals(View.VISIBLE, about.findViewById(R.id.clearDevice).getVisibility());
        assertEquals("HU-1.0", toast());

        BluetoothGatt gatt = BleUtils.mGatt;
        // Replays a failed read through the callback the app registered on its GATT, which must
        // answer with the failure toast instead of a value.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, gatt.getService(UUID.fromString(BleUtils.UUID_SERVICE))
                .getCharacteristic(UUID.fromString(BleUtils.UUID_READ)), BluetoothGatt.GATT_FAILURE);
        assertEquals("Read failed", toast());
    }

    @Test
    public void aboutWithoutAHeadUnitShowsNotConnectedAndNoClearButton() {
        AboutActivity about = start(AboutActivity.class, null);
        assertEquals(about.getString(R.string.not_connected), text(about.getWindow().getDecorView(), R.id.connectedDevice));
        assertEquals(View.GONE, about.findViewById(R.id.clearDevice).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.lastDiv).getVisibility());
        assertNull(toast());

        // A remembered address without a live connection still shows the clear button, while the
        // text stays not connected.
        prefer("addressRecord", ADDRESS);
        about = start(AboutActivity.class, null);
        assertEquals(about.getString(R.string.not_connected), text(about.getWindow().getDecorView(), R.id.connectedDevice));
        assertEquals(View.VISIBLE, about.findViewById(R.id.clearDevice).getVisibility());
    }

    @Test
    public void aboutOpensTheTutorialThePrivacyPageAndTheDeviceInformation() {
        AboutActivity about = start(AboutActivity.class, null);
        about.findViewById(R.id.tutorialBtn).performClick();
        TutorialActivity tutorial = next(about, TutorialActivity.class);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.backBtn).getVisibility());

        about.findViewById(R.id.termsBtn).performClick();
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://app-site.example/privacy", privacy.getDataString());

        about.findViewById(R.id.deviceInformation).performClick();
        next(about, InfoActivity.class);
    }

    @Test
    public void clearDeviceAsksThenForgetsTheHeadUnit() {
        connectHeadUnit("HU");
        prefer("HU_INFO", "model X");
        AboutActivity about = start(AboutActivity.class, null);
        about.findViewById(R.id.clearDevice).performClick();
        assertEquals(about.getString(R.string.clear_device_warning), dialogText());
        // The negative button must leave both the screen and the connection as they were.
        click(dialog(), R.id.sysMsgNegative);
        assertFalse(about.isFinishing());
        assertTrue(BleUtils.checkConnectionAvailability());

        about.findViewById(R.id.clearDevice).performClick();
        click(dialog(), R.id.sysMsgPositive);
        assertFalse(BleUtils.checkConnectionAvailability());
        // preference turns an absent key into the text null, so these show the keys were removed
        // or hold that text.
        assertEquals("null", preference("addressRecord"));
        assertEquals("null", preference("HU_INFO"));
        assertTrue(about.isFinishing());
    }

    @Test
    public void deviceInformationShowsTheHeadUnitData() {
        prefer("HU_INFO", "model X, firmware 2.1");
        InfoActivity info = start(InfoActivity.class, null);
        assertEquals("model X, firmware 2.1", text(info.getWindow().getDecorView(), R.id.huInfo));
        // The back button closes the information screen.
        info.findViewById(R.id.backBtn).performClick();
        assertTrue(info.isFinishing());
    }
}

/*
 * Drives MapsActivity under Robolectric using the helpers it inherits from AppTest. startMap
 * builds and sets up the activity with BleUtils.startFromRoot raised. Most tests connect a head
 * unit first, so no scan screen opens. Static BleUtils and MySingleton fields set before start,
 * such as geoIntent and serverUrl, steer what the map does on start-up, and tests that point
 * serverUrl elsewhere restore it from the inherited value. Picks are made by tapping the map
 * fragment's view and read back from the marker's title and snippet views, shares are read from
 * the packets the fake GATT received, and slow steps are polled with waitFor.
 */
package com.jalvevan.poisharing.official;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The map screen: its start checks, picking and sharing a place, shared links, auto-connect and
 * my location.
 */
public class MapsActivityTest extends AppTest {

    /**
     * Kept so a test can drive the lifecycle after start-up, as the timeout test does with pause
     * and resume.
     */
    ActivityController<MapsActivity> controller;

    /**
     * Raises the flag the map's start check reads before building it; the first test starts the
     * map without coming through here and sees it hand over to SplashActivity. Idling afterwards
     * lets the start-up work posted to the main looper run before the caller looks.
     */
    MapsActivity startMap() {
        BleUtils.startFromRoot = true;
        controller = Robolectric.buildActivity(MapsActivity.class).setup();
        started.add(controller.get());
        idle();
        return controller.get();
    }

    /** A map with a connected head unit, so it starts no scan. */
    MapsActivity startConnectedMap() {
        connectHeadUnit("HU");
        return startMap();
    }

    /**
     * The map fragment's root view, where taps land and where the marker's title and snippet views
     * are looked up.
     */
    static View mapArea(MapsActivity map) {
        return map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    /**
     * On an unmoved map the exact centre picks 0.0, 0.0, as the tap test asserts.
     */
    static void tapCentre(View mapArea) {
        tap(mapArea, mapArea.getWidth() / 2f, mapArea.getHeight() / 2f);
    }

    /** The coordinates at the map's centre, picked with a tap and then cancelled. */
    static String centre(MapsActivity map) {
        // Cancelling after reading the snippet means waitFor can call this over and over without
        // leaving a pick behind.
        tapCentre(mapArea(map));
        String snippet = text(mapArea(map), R.id.snippet);
        map.findViewById(R.id.cancelBtn).performClick();
        return snippet;
    }

    @Test
    public void mapNotStartedFromTheSplashRestartsTheFlow() {
        // Started with start rather than startMap, so startFromRoot is not raised here.
        MapsActivity map = start(MapsActivity.class, null);
        assertEquals(SplashActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        assertTrue(map.isFinishing());
    }

    @Test
    public void mapWithoutAHeadUnitOpensTheScanScreenInForceMode() {
        MapsActivity map = startMap();
        Intent scan = shadowOf(map).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.hasExtra("force"));
        // Starting consumes the flag: the map clears it.
        assertFalse(BleUtils.startFromRoot);
    }

    @Test
    public void mapWithBluetoothOffAsksToEnableIt() {
        // A saved address means no scan screen is needed, so the Bluetooth check is what halts
        // start-up, and nothing is launched while its dialog waits.
        prefer("addressRecord", ADDRESS);
        shadowOf(adapter).setEnabled(false);
        MapsActivity map = startMap();
        assertEquals(map.getString(R.string.bluetooth_warning_content), dialogText());
        assertNull(shadowOf(map).getNextStartedActivity());
    }

    @Test
    public void mapChecksPermissionThenLocationThenNetworkThenServer() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MapsActivity map = startConnectedMap();
        // Both location permissions are requested together, and no warning shows while the request
        // is open.
        assertTrue(shadowOf(map).getLastRequestedPermission().requestedPermissions.length == 2);
        assertNull(dialog());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        // Feeds the permission result back by hand; with location off, the next check in the chain
        // fails.
        map.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertEquals(map.getString(R.string.location_warning_content), dialogText());

        shadowOf(locationManager).setLocationEnabled(true);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).clearAllNetworks();
        // The location dialog's positive button runs the checks again; they now pass location and
        // stop at the missing network.
        click(dialog(), R.id.sysMsgPositive);
        assertEquals(map.getString(R.string.data_warning_content), dialogText());

        shadowOf(connectivity).reset();
        // Nothing is expected to listen on port 1, so the server check fails; it answers
        // asynchronously, hence waitFor instead of an immediate assert.
        MySingleton.serverUrl = "http://localhost:1";
        click(dialog(), R.id.sysMsgPositive);
        waitFor(5, () -> dialog().isShowing() && map.getString(R.string.internet_warning_content).equals(dialogText()));

        MySingleton.serverUrl = serverUrl;
        click(dialog(), R.id.sysMsgPositive);
        // With the real test server restored, every check passes and the dialog closes.
        waitFor(5, () -> !dialog().isShowing());
    }

    @Test
    public void tappingTheMapPicksAPlaceThatCancelAndBackClear() {
        MapsActivity map = startConnectedMap();
        View area = mapArea(map);
        tapCentre(area);
        assertEquals(map.getString(R.string.location), text(area, R.id.title));
        assertEquals("0.0, 0.0", text(area, R.id.snippet));
        assertEquals(View.VISIBLE, map.findViewById(R.id.shareBtn).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.cancelBtn).getVisibility());

        map.findViewById(R.id.cancelBtn).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.shareBtn).getVisibility());
        assertNull(area.findViewById(R.id.title));

        // A quarter of the way in from the top-left corner lies north and west of 0, 0, so
        // latitude is positive and longitude negative; the regex also bounds the decimals shown.
        tap(area, area.getWidth() / 4f, area.getHeight() / 4f);
        String snippet = text(area, R.id.snippet);
        assertTrue(snippet, snippet.matches("\\d+\\.\\d{1,8}, -\\d+\\.\\d{1,7}"));
        // The first back press only clears the pick; the second, with nothing picked, asks to
        // exit.
        map.onBackPressed();
        assertEquals(View.GONE, map.findViewById(R.id.cancelBtn).getVisibility());
        assertNull(area.findViewById(R.id.title));

        map.onBackPressed();
        assertEquals(map.getString(R.string.exit_app_warning), dialogText());
        click(dialog(), R.id.sysMsgPositive);
        assertTrue(map.isFinishing());
    }

    @Test
    public void sharingWritesThePlaceInPacketsAndToastsTheEcho() {
        MapsActivity map = startConnectedMap();
        View area = mapArea(map);
        // Moved 100 pixels off-centre so both coordinates are non-zero and the comparisons below
        // mean something.
        tap(area, area.getWidth() / 2f + 100, area.getHeight() / 2f + 100);
        String[] picked = text(area, R.id.snippet).split(", ");
        // Whole seconds, rounded down, so the payload's timestamp, taken after this, can only be
        // equal or greater.
        long before = System.currentTimeMillis() / 1000;
        map.findViewById(R.id.shareBtn).performClick();

        // Packets are padded with NUL bytes. Once stripped, the payload is timestamp, title,
        // longitude and latitude, the last two in micro-degrees, ending with ?. Longitude comes
        // before latitude, the reverse of the snippet's order.
        String payload = sent().replace("\0", "");
        String[] fields = payload.split(",");
        assertTrue(Long.parseLong(fields[0]) >= before);
        assertEquals(map.getString(R.string.location), fields[1]);
        // Both sides are divided by 10 so a last-digit difference between the snippet's text and
        // the sent value still passes: 121.5644722 gives 121564472, and both sides compare as
        // 12156447.
        assertEquals((int) (Double.parseDouble(picked[1]) * 1e6) / 10, Integer.parseInt(fields[2]) / 10);
        assertEquals((int) (Double.parseDouble(picked[0]) * 1e6) / 10, Integer.parseInt(fields[3].replace("?", "")) / 10);
        assertTrue(payload.endsWith("?"));
        assertEquals(map.getString(R.string.share_location_success), toast());
        // Once the echo arrives, the share button is enabled again.
        assertTrue(map.findViewById(R.id.shareBtn).isEnabled());
    }

    @Test
    public void sharingWhileNotConnectedStartsTheAutoConnect() {
        MapsActivity map = startConnectedMap();
        // The link is dropped after the map started connected, so the share must reconnect first.
        BleUtils.disconnect();
        tapCentre(mapArea(map));
        map.findViewById(R.id.shareBtn).performClick();
        // Nothing is written; instead one LE scan starts and the connect progress shows.
        assertTrue(received.isEmpty());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        assertEquals(View.VISIBLE, map.findViewById(R.id.connectProgressFrame).getVisibility());
    }

    /**
     * A plain-text ACTION_SEND intent; tests put it in BleUtils.geoIntent before starting the map.
     */
    static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void aSharedMapLinkIsPinnedReadyToShare() {
        // The title is the text before the link, and the coordinates come from its @lat,lon part.
        BleUtils.geoIntent = share("Taipei 101 https://www.google.com/maps/place/Taipei+101/@25.0339639,121.5644722,17z");
        MapsActivity map = startConnectedMap();
        View area = mapArea(map);
        // The place is pinned asynchronously, so the test polls for the marker's title.
        waitFor(10, () -> area.findViewById(R.id.title) != null);
        assertEquals("Taipei 101", text(area, R.id.title));
        assertEquals("25.0339639, 121.564472", text(area, R.id.snippet));
        assertEquals(View.VISIBLE, map.findViewById(R.id.shareBtn).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.locationRendering).getVisibility());
        assertNull(BleUtils.geoIntent);

        map.findViewById(R.id.shareBtn).performClick();
        assertEquals(3, received.size());
        String payload = sent();
        // 10-digit timestamp plus ',' is 11 bytes, 'Taipei 101,' 11, '121564472,' 10 and
        // '25033963?' 9, which makes 41; 19 NULs pad it to 60, the three 20-byte packets counted
        // above.
        assertTrue(payload, payload.matches("\\d+,Taipei 101,121564472,25033963\\?\0{19}"));
    }

    @Test
    public void sharedTextWithoutALinkIsDropped() {
        // Text with no link is discarded at once: the intent is cleared and no loading view shows.
        BleUtils.geoIntent = share("Taipei 101");
        MapsActivity map = startConnectedMap();
        assertNull(BleUtils.geoIntent);
        assertEquals(View.GONE, map.findViewById(R.id.locationRendering).getVisibility());
    }

    @Test
    public void aLinkTheServerCannotDecodeShowsTheNoDataDialog() {
        // The test server is expected to fail on this link; the intent stays set after the dialog
        // shows.
        BleUtils.geoIntent = share("look https://maps.example/nowhere");
        MapsActivity map = startConnectedMap();
        waitFor(10, () -> dialog() != null && dialog().isShowing());
        assertEquals(map.getString(R.string.share_location_warning_content), dialogText());
        assertNotNull(BleUtils.geoIntent);
    }

    /**
     * Whether the latest dialog shows the given text with Retry, as a failed request's does. The
     * start check's dialog, which may show first with the same text, offers OK.
     */
    static boolean retryDialogShows(MapsActivity map, int content) {
        Dialog dialog = dialog();
        return dialog != null && dialog.isShowing()
                && map.getString(content).equals(text(dialog.getWindow().getDecorView(), R.id.sysMsgContent))
                && map.getString(R.string.retry).equals(text(dialog.getWindow().getDecorView(), R.id.sysMsgPositive));
    }

    @Test
    public void aFailedRequestWithoutInternetOffersARetryThatPostsAgain() {
        // Port 1 makes the decode request fail while the network looks fine, so the internet
        // dialog with Retry appears.
        BleUtils.geoIntent = share("https://maps.example/?q=25.5,121.25");
        MySingleton.serverUrl = "http://localhost:1";
        MapsActivity map = startConnectedMap();
        waitFor(10, () -> retryDialogShows(map, R.string.internet_warning_content));

        MySingleton.serverUrl = serverUrl;
        // Retry posts the same link again, now to the working server, and the title comes back as
        // the q value.
        click(dialog(), R.id.sysMsgPositive);
        View area = mapArea(map);
        waitFor(10, () -> area.findViewById(R.id.title) != null);
        assertEquals("25.5,121.25", text(area, R.id.title));
    }

    @Test
    public void aFailedRequestWithoutNetworkShowsTheDataDialog() {
        BleUtils.geoIntent = share("https://maps.example/?q=25.5,121.25");
        MySingleton.serverUrl = "http://localhost:1";
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network as well, the failure shows the data dialog instead.
        shadowOf(connectivity).clearAllNetworks();
        MapsActivity map = startConnectedMap();
        waitFor(10, () -> retryDialogShows(map, R.string.data_warning_content));
    }

    @Test
    public void autoConnectFindsTheSavedHeadUnitAndToastsSuccess() {
        // With a saved address and no connected unit, the map scans by itself.
        prefer("addressRecord", ADDRESS);
        MapsActivity map = startMap();
        assertEquals(View.VISIBLE, map.findViewById(R.id.connectProgressFrame).getVisibility());
        // A stronger device at another address is ignored; only the saved address is taken.
        scanResult(device("OTHER", "00:00:00:00:00:01"), -30);
        assertNull(BleUtils.mDevice);

        BluetoothDevice headUnit = device(HEAD_UNIT, ADDRESS);
        scanResult(headUnit, -60);
        answer(headUnit, headUnitService("HU"));
        assertEquals(map.getString(R.string.connect_success) + " " + HEAD_UNIT, toast());
        // The connection is usable and the scan has stopped.
        assertTrue(BleUtils.checkConnectionAvailability());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // the scan and connect timers saw their index change, so they stay quiet
        pause(10500);
        assertNull(dialog());
    }

    @Test
    public void autoConnectTimeoutOffersResetThatForgetsTheHeadUnit() {
        prefer("addressRecord", ADDRESS);
        MapsActivity map = startMap();
        // Cycles the map through pause and resume, then waits past the connect timeout; the
        // failure dialog must still appear and the scan must be stopped.
        controller.pause().resume();
        waitFor(12, () -> dialog() != null && map.getString(R.string.connection_failed_content).equals(dialogText()));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Reset, the neutral button, forgets the saved unit and opens the scan screen in force
        // mode; the preference then reads back as "null", the same value ScanActivityTest sees
        // when nothing was saved.
        click(dialog(), R.id.sysMsgNeutral);
        assertEquals("null", preference("addressRecord"));
        Intent scan = shadowOf(map).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), scan.getComponent().getClassName());
        assertTrue(scan.hasExtra("force"));
    }

    @Test
    public void autoConnectTimeoutsShowNothingOnceTheMapIsClosing() {
        prefer("addressRecord", ADDRESS);
        // The map closes first while still scanning, then after finding the unit but before it
        // answers; in neither case may a timer show a dialog on the closing map.
        startMap().finish();
        pause(10500);
        assertNull(dialog());

        MapsActivity map = startMap();
        scanResult(device(HEAD_UNIT, ADDRESS), -60);
        map.finish();
        pause(10500);
        assertNull(dialog());
    }

    @Test
    public void bluetoothTurnedOffDropsTheConnectionAndAsksToEnableIt() {
        MapsActivity map = startConnectedMap();
        shadowOf(adapter).setEnabled(false);
        // The state change is broadcast by hand alongside setEnabled; on it the map drops the GATT
        // and shows the Bluetooth dialog.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertNull(BleUtils.mGatt);
        assertEquals(map.getString(R.string.bluetooth_warning_content), dialogText());
    }

    @Test
    public void myLocationCentresOnTheFixOrToastsThatThereIsNone() {
        MapsActivity map = startConnectedMap();
        // With no fix yet, the button only toasts.
        map.findViewById(R.id.locationBtn).performClick();
        waitFor(5, () -> map.getString(R.string.my_location_warning).equals(toast()));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.5);
        fix.setLongitude(121.25);
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Once a fix exists, the button moves the camera there; centre reads the position back by
        // tapping the middle and cancelling.
        shadowOf(locationManager).simulateLocation(fix);
        map.findViewById(R.id.locationBtn).performClick();
        waitFor(5, () -> "25.5, 121.25".equals(centre(map)));
    }

    @Test
    public void theMapCentresItselfOnTheFirstFix() {
        MapsActivity map = startConnectedMap();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-33.75);
        fix.setLongitude(151.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // No button is pressed: the first fix alone recentres the map within three seconds.
        waitFor(3, () -> "-33.75, 151.5".equals(centre(map)));
    }

    @Test
    public void progressDialogIsNotCancelableAndShowsTheProgressView() {
        MapsActivity map = startConnectedMap();
        map.showProgressDialog();
        Dialog progress = dialog();
        assertTrue(progress.isShowing());
        ViewGroup content = progress.findViewById(android.R.id.content);
        // The dialog's content view holds a layout whose first child is the progress bar.
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ProgressBar);
        // Back does not dismiss it; only closeProgressDialog does.
        progress.onBackPressed();
        assertTrue(progress.isShowing());
        map.closeProgressDialog();
        assertFalse(progress.isShowing());
    }

    @Test
    public void theDecodeRequestCarriesTheLinkTheHardwareIdAndAOneLineHotkey() throws Exception {
        String[] request = new String[2];
        // Port 0 on loopback lets the system pick a free port, which is read back for serverUrl.
        HttpServer capture = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        capture.createContext("/api/Navi/locationShare", exchange -> {
            request[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The header is stored after the body, so once request[1] is set request[0] is too,
            // which is why waitFor polls on it.
            request[1] = exchange.getRequestHeaders().getFirst("X-Hotkey");
            // Status 500 with length -1 sends no body, so the map sees a failed request; only the
            // captured request matters here.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        capture.start();
        try {
            MySingleton.serverUrl = "http://localhost:" + capture.getAddress().getPort();
            // Title and link are split by a newline, and content must carry only the link.
            BleUtils.geoIntent = share("Taipei 101\nhttps://maps.example/place/Taipei+101/@25.03,121.56,17z");
            startConnectedMap();
            waitFor(10, () -> request[1] != null);
        } finally {
            capture.stop(0);
        }
        JSONObject body = new JSONObject(request[0]);
        assertEquals("https://maps.example/place/Taipei+101/@25.03,121.56,17z", body.getString("content"));
        // hwId is 15 digits starting with 35; the hotkey is Base64 text on a single line.
        assertTrue(body.getString("hwId"), body.getString("hwId").matches("35\\d{13}"));
        assertTrue(request[1], request[1].matches("[A-Za-z0-9+/]+=*"));
    }

    /** Pins the place of a shared link and shares it. */
    MapsActivity shareLink(String link) {
        BleUtils.geoIntent = share(link);
        MapsActivity map = startConnectedMap();
        waitFor(10, () -> map.findViewById(R.id.shareBtn).getVisibility() == View.VISIBLE);
        map.findViewById(R.id.shareBtn).performClick();
        return map;
    }

    @Test
    public void aShortPlaceGoesInOnePacketThatOneEchoCompletes() {
        MapsActivity map = shareLink("https://maps.example/?q=0,0");
        assertEquals(1, received.size());
        // 10-digit timestamp, title '0,0', then longitude 0 and latitude 0 make
        // 'dddddddddd,0,0,0,0?', 19 bytes, and one NUL fills the single 20-byte packet.
        assertTrue(sent().matches("\\d{10},0,0,0,0\\?\0"));
        assertEquals(map.getString(R.string.share_location_success), toast());
    }

    @Test
    public void negativeCoordinatesAreSentAsMicroDegreesTruncatedTowardZero() {
        shareLink("https://maps.example/?q=-33.8567844,-151.2152967");
        String payload = sent();
        // The title is the q text; -151.2152967 becomes -151215296 and -33.8567844 becomes
        // -33856784, with the fraction dropped toward zero rather than rounded down.
        assertTrue(payload, payload.replace("\0", "").endsWith(",-33.8567844,-151.2152967,-151215296,-33856784?"));
    }

    @Test
    public void aShareWithoutBothFirstPacketsEchoedToastsFailureAfterFiveSeconds() {
        MapsActivity map = startConnectedMap();
        // With the write result changed, the echoes are supplied by hand below.
        shadowOf(BleUtils.mGatt).setWriteCharacteristicResult(1);
        tapCentre(mapArea(map));
        map.findViewById(R.id.shareBtn).performClick();
        assertEquals(View.VISIBLE, map.findViewById(R.id.shareProcessing).getVisibility());
        assertFalse(map.findViewById(R.id.shareBtn).isEnabled());
        // Two packets have been written, and the share waits with its button disabled and the
        // processing view shown.
        assertEquals(2, received.size());

        // The first packet matches nothing sent and the second echoes only packet 0. With the
        // second packet never echoed, no toast shows until the failure toast about five seconds
        // later.
        app.sendBroadcast(new Intent("CHARACTERISTIC_WRITE").putExtra("value", new byte[20]));
        app.sendBroadcast(new Intent("CHARACTERISTIC_WRITE").putExtra("value", received.get(0)));
        assertNull(toast());
        waitFor(7, () -> map.getString(R.string.share_location_fail).equals(toast()));
        assertTrue(map.findViewById(R.id.shareBtn).isEnabled());
        assertEquals(View.GONE, map.findViewById(R.id.shareProcessing).getVisibility());
    }
}

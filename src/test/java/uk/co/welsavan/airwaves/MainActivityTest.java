/*
 * Exercises each platform channel method through a freshly launched MainActivity, using Device to
 * set shadowed state and Answer to capture the reply. Most calls are checked to be answered
 * exactly once and synchronously. The scan-and-wait case instead polls, because its answer is
 * posted back to the main looper after a broadcast. The event channel cases subscribe with listen,
 * drive a broadcast or cell callback, and idle the main looper. They then check that cancel stops
 * further events.
 */
package uk.co.welsavan.airwaves;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.channel.CellInfoSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Each method of the platform channel and the two event channels, through MainActivity's start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    /**
     * A new activity per test keeps registered receivers and listeners from carrying over between
     * cases.
     */
    @Before
    public void start() {
        activity = Device.launch();
    }

    /**
     * Asserts a single reply by the time invokeMethod returns, so it suits only methods that
     * answer synchronously.
     */
    private Answer call(String method) {
        Answer answer = new Answer();
        activity.invokeMethod(Device.PLATFORM, method, answer);
        assertEquals(1, answer.count);
        return answer;
    }

    @Test
    public void getWifiDiagnosticsCountsBands() throws Exception {
        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Device.twoNetworks();
        JSONObject diag = new JSONObject((String) call("getWifiDiagnostics").value);
        assertTrue(diag.getBoolean("scanPermission"));
        assertEquals(2, diag.getInt("resultCount"));
        // 2437 MHz is counted in the 2.4 GHz band and 5955 MHz in the 6 GHz band, and that network
        // is also listed under sixGhzResults.
        assertEquals(1, diag.getInt("band24"));
        assertEquals(1, diag.getInt("band6"));
        assertEquals("Office", diag.getJSONArray("sixGhzResults").getJSONObject(0).getString("ssid"));
    }

    @Test
    public void startWifiScanNeedsPermission() {
        // Without the nearby-Wi-Fi permission the call reports PERMISSION_DENIED; once it is
        // granted, the scan start answers true.
        assertEquals("PERMISSION_DENIED", call("startWifiScan").errorCode);
        Device.grant(Manifest.permission.NEARBY_WIFI_DEVICES);
        assertEquals(true, call("startWifiScan").value);
    }

    @Test
    public void triggerScanAndWaitAnswersOnceAfterTheBroadcast() throws Exception {
        // With no location permission the call is refused at once, before any scan or wait.
        assertEquals("PERMISSION_DENIED", call("triggerScanAndWait").errorCode);
        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The scan start is made to fail, so startScanReturned must come back false while the wait
        // still proceeds.
        shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setStartScanSucceeds(false);
        Answer answer = new Answer();
        activity.invokeMethod(Device.PLATFORM, "triggerScanAndWait", answer);
        // Results put after startScan, so the shadow posts no broadcast of its own; only ours comes.
        Device.twoNetworks();
        Intent scan = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
        // One five-second deadline bounds both loops, registration and answer together.
        long deadline = System.currentTimeMillis() + 5_000;
        // The receiver is registered after invokeMethod has returned, and a broadcast sent before
        // then would reach nothing.
        while (!shadowOf(activity.getApplication()).hasReceiverForIntent(scan)) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        activity.sendBroadcast(scan);
        while (answer.count == 0 && System.currentTimeMillis() < deadline) {
            // The answer is posted to the main looper, so it must be idled until the reply lands.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(1, answer.count);
        JSONObject diag = new JSONObject((String) answer.value);
        assertEquals(android.os.Build.VERSION.SDK_INT, diag.getInt("sdkInt"));
        assertTrue(diag.has("scanThrottleEnabled"));
        assertEquals(false, diag.get("startScanReturned"));
        assertTrue(diag.has("is6GHzSupportedDirect"));
        assertTrue(diag.has("is6GHzSupportedReflection"));
        // The broadcast carried the results-updated extra, so the reason is updated rather than
        // not_updated or timeout.
        assertEquals("updated", diag.getString("reason"));
        assertEquals(2, diag.getInt("resultCount"));
        // Results keep the shadow's order, which puts Office second.
        assertEquals("Office", diag.getJSONArray("results").getJSONObject(1).getString("ssid"));
    }

    @Test
    public void getWifiScanResultsListsNetworks() throws Exception {
        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Device.twoNetworks();
        JSONArray networks = new JSONArray((String) call("getWifiScanResults").value);
        assertEquals(2, networks.length());
        // Surrounding quotes are stripped from the SSID, and the order matches the scan list.
        assertEquals("Home", networks.getJSONObject(0).getString("ssid"));
        assertEquals(5955, networks.getJSONObject(1).getInt("frequency"));
    }

    @Test
    public void getCellInfoTagsTheSimsCell() throws Exception {
        Device.oneSim();
        // The SIM setup grants phone state only, so cell info is still refused until fine location
        // is granted.
        assertEquals("PERMISSION_DENIED", call("getCellInfo").errorCode);
        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        JSONObject cell = new JSONArray((String) call("getCellInfo").value).getJSONObject(0);
        assertEquals("LTE", cell.getString("type"));
        assertEquals(123, cell.getLong("cellId"));
        assertEquals(-95, cell.getLong("level"));
        assertEquals(1, cell.getInt("subId"));
        // The LTE cell is tagged with subscription 1 and marked as found through the cell list.
        assertEquals("cellList", cell.getString("matchedBy"));
    }

    @Test
    public void requestLocationPermissionAsksForFineLocationAndNearbyWifi() {
        assertEquals(true, call("requestLocationPermission").value);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request uses code 1001 and asks for both permissions in this order.
        assertEquals(1001, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES}, request.requestedPermissions);
    }

    @Test
    public void hasLocationPermissionFollowsTheGrant() {
        assertEquals(false, call("hasLocationPermission").value);
        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(true, call("hasLocationPermission").value);
    }

    @Test
    public void isLocationServiceEnabledFollowsTheProviders() {
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off first, so the later true comes from the network provider
        // alone.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(false, call("isLocationServiceEnabled").value);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(true, call("isLocationServiceEnabled").value);
    }

    @Test
    public void getSimInfoListsTheSim() throws Exception {
        TelephonyManager telephony = Device.oneSim();
        // An LTE data network type is reported under the label 4G LTE.
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        JSONObject info = new JSONObject((String) call("getSimInfo").value);
        assertTrue(info.getBoolean("hasTelephony"));
        assertTrue(info.getBoolean("hasPermission"));
        JSONObject sim = info.getJSONArray("sims").getJSONObject(0);
        assertEquals(1, sim.getInt("subId"));
        assertEquals("Welsh Mobile", sim.getString("carrier"));
        assertEquals("234", sim.getString("mcc"));
        assertEquals("4G LTE", sim.getString("dataNetworkType"));
    }

    @Test
    public void subscriptionsAreOrderedBySlot() {
        TelephonyManager telephony = Device.oneSim();
        // Subscription 2 also needs a manager, or its entry could not be looked up.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(2, telephony);
        SubscriptionManager subscriptions =
                (SubscriptionManager) activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // The infos are supplied slot 1 first, so getting slots 0 and 1 back shows the list is
        // sorted by slot.
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
        List<Integer> slots = new ArrayList<>();
        for (CellInfoSnapshot sim : activity.getSubscriptions()) {
            slots.add(sim.simSlotIndex);
        }
        assertEquals(Arrays.asList(0, 1), slots);
    }

    @Test
    public void requestPhonePermissionAsksOnlyWithTelephony() {
        // Without the telephony feature the call still answers true but requests nothing.
        assertEquals(true, call("requestPhonePermission").value);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        Device.oneSim();
        assertEquals(true, call("requestPhonePermission").value);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Once telephony exists the call requests phone state with code 1002, even though oneSim
        // has already granted it.
        assertEquals(1002, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertTrue(call("getBatteryLevel").notImplemented);
    }

    @Test
    public void wifiEventsStreamScansUntilCancelled() throws Exception {
        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Device.twoNetworks();
        List<String> events = new ArrayList<>();
        activity.listen(Device.WIFI_EVENTS, events::add);
        Intent scan = new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);
        activity.sendBroadcast(scan);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        // Each broadcast sends the full scan list as one JSON array event.
        assertEquals("Home", new JSONArray(events.get(0)).getJSONObject(0).getString("ssid"));

        activity.cancel(Device.WIFI_EVENTS);
        // After cancel the same broadcast must add no event, so the receiver has been removed.
        activity.sendBroadcast(scan);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }

    @Test
    public void cellEventsStreamCellChangesUntilCancelled() throws Exception {
        TelephonyManager telephony = Device.oneSim();
        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> events = new ArrayList<>();
        activity.listen(Device.CELL_EVENTS, events::add);
        // Setting callback cell infos fires the registered cell-info callbacks, which the listener
        // turns into one event.
        shadowOf(telephony).setCallbackCellInfos(Collections.singletonList(Device.lteCell()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertEquals("LTE", new JSONArray(events.get(0)).getJSONObject(0).getString("type"));

        activity.cancel(Device.CELL_EVENTS);
        // The second change comes after cancel and must not reach the listener.
        shadowOf(telephony).setCallbackCellInfos(Collections.singletonList(Device.lteCell()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
    }
}

/*
 * Puts a phone's state on Robolectric shadows: Wi-Fi scan results, an LTE cell, a SIM subscription
 * and granted permissions. It also launches MainActivity from the package's launcher intent. Tests
 * call these static helpers before or after launch, and each one writes the shared application's
 * services directly, so repeated calls replace earlier state.
 */
package uk.co.welsavan.airwaves;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Puts the phone's state on Robolectric's shadows and starts the app as its launcher does. */
final class Device {
    /**
     * The method channel and the two event channel names that the activity serves and that tests
     * address.
     */
    static final String PLATFORM = "uk.co.welsavan.airwaves/platform";
    static final String WIFI_EVENTS = "uk.co.welsavan.airwaves/wifi_events";
    static final String CELL_EVENTS = "uk.co.welsavan.airwaves/cell_events";

    private Device() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup runs the activity through create, start and resume, so its channels are registered
        // before any call.
        return (MainActivity) Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void grant(String... permissions) {
        // Grants the permissions on the shadow application, so permission checks during later
        // calls see them.
        shadowOf(app()).grantPermissions(permissions);
    }

    static ScanResult network(String ssid, String bssid, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.frequency = frequency;
        result.level = level;
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        // ScanResult.timestamp is in microseconds since boot, so elapsed milliseconds are
        // multiplied by 1000.
        result.timestamp = android.os.SystemClock.elapsedRealtime() * 1000L;
        return result;
    }

    /** Two networks in the 2.4 GHz and 6 GHz bands. */
    static void twoNetworks() {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // The first SSID keeps surrounding quotes, and tests expect "Home" without them in the
        // app's output. 2437 MHz lies in the 2.4 GHz band and 5955 MHz in the 6 GHz band.
        shadowOf(wifi).setScanResults(Arrays.asList(
                network("\"Home\"", "aa:bb:cc:00:00:01", 2437, -50),
                network("Office", "aa:bb:cc:00:00:02", 5955, -70)));
    }

    static CellInfo lteCell() {
        // A registered cell, so the app can tag it with the SIM; tests expect cell id 123 and a
        // level of -95 taken from the RSRP.
        return CellInfoLteBuilder.newBuilder()
                .setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setMcc("234").setMnc("15").setCi(123).setPci(45).setTac(7).setEarfcn(6300)
                        .build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())
                .build();
    }

    /** One SIM in slot 0, subscription 1, whose manager sees one registered LTE cell. */
    static TelephonyManager oneSim() {
        // Without the telephony feature, the app's phone paths report no telephony and skip the
        // permission request.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Makes the per-subscription manager for subscription 1 the same shadowed instance, so the
        // cell list and operator set below are visible through it.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(lteCell()));
        shadowOf(telephony).setNetworkOperatorName("Welsh Mobile");
        SubscriptionManager subscriptions =
                (SubscriptionManager) app().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        shadowOf(subscriptions).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
                .setId(1).setSimSlotIndex(0).setCarrierName("Welsh Mobile").setMcc("234").setMnc("15")
                .buildSubscriptionInfo());
        // Only phone state is granted here; location must be granted separately by the tests that
        // need it.
        grant(Manifest.permission.READ_PHONE_STATE);
        return telephony;
    }
}

package uk.co.welsavan.airwaves;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts AirWaves as its users do: launches MainActivity on a phone with two Wi-Fi networks and
 * one SIM, calls the platform channel as the Dart side does, listens on wifi_events while a scan
 * arrives, and prints each answer. Run by name (see README); not among the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AirWavesExample {
    @Test
    public void run() {
        MainActivity activity = Device.launch();
        Device.twoNetworks();
        Device.oneSim();
        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        for (String method : new String[] {"getWifiDiagnostics", "getWifiScanResults", "getCellInfo", "getSimInfo"}) {
            Answer answer = new Answer();
            activity.invokeMethod(Device.PLATFORM, method, answer);
            System.out.println(method + ": " + (answer.errorCode != null ? answer.errorCode : answer.value));
        }
        activity.listen(Device.WIFI_EVENTS, event -> System.out.println("wifi_events: " + event));
        activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                .putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        shadowOf(Looper.getMainLooper()).idle();
        activity.cancel(Device.WIFI_EVENTS);
    }
}

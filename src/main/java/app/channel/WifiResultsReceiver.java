/*
 * The constructor used fixes mode and with it the type of target, MainActivity in mode 0 or
 * ReceiverOwner in mode 1, which onReceive casts back; listener is set only in mode 0.
 */
package app.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import events.ScanResultListener;

import java.util.List;

import org.json.JSONArray;

import runtime.NullChecks;

import services.ReceiverOwner;

import uk.co.welsavan.airwaves.MainActivity;

/**
 * Mode 0 forwards fresh Wi-Fi scan results to a listener; mode 1 reacts to broadcasts about
 * the Google Play services package.
 */
public final class WifiResultsReceiver extends BroadcastReceiver {

    public final int mode;
    public final Object target;
    public Object listener;

    public WifiResultsReceiver(ReceiverOwner owner) {
        mode = 1;
        target = owner;
    }

    public WifiResultsReceiver(MainActivity activity, ScanResultListener listener) {
        mode = 0;
        target = activity;
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                NullChecks.checkParameterIsNotNull(context, "context");
                NullChecks.checkParameterIsNotNull(intent, "intent");
                // Both checks are needed: the action must match and EXTRA_RESULTS_UPDATED must be
                // true, meaning the scan completed with fresh results; otherwise control reaches
                // break and nothing is sent.
                if (NullChecks.areEqual(
                                intent.getAction(),
                                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                        && intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)) {
                    MainActivity activity = (MainActivity) target;
                    ScanResultListener listener = (ScanResultListener) this.listener;
                    // Without scan permission, with no WifiManager or with a null result list, the
                    // broadcast is dropped silently.
                    if (activity.hasScanPermission()) {
                        WifiManager manager =
                                (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                        List<ScanResult> results =
                                manager != null ? manager.getScanResults() : null;
                        if (results != null) {
                            JSONArray payload = new JSONArray();
                            // Each ScanResult becomes one element via scanResultToJson, in the
                            // platform's order; with a null listener the array is built but not
                            // sent.
                            for (ScanResult r : results) {
                                NullChecks.checkNotNull(r);
                                payload.put(MainActivity.scanResultToJson(r));
                            }
                            if (listener != null) {
                                listener.onResult(payload.toString());
                            }
                        }
                    }
                    return;
                }
                break;
            default:
                // Here intent is used without a null check; a package broadcast carries a URI such
                // as package:com.google.android.gms, whose scheme-specific part is the package
                // name.
                String packageName = null;
                Uri data = intent.getData();
                if (data != null) {
                    packageName = data.getSchemeSpecificPart();
                }
                // A missing data URI leaves packageName null, which never matches, so such
                // broadcasts return too.
                if (!"com.google.android.gms".equals(packageName)) {
                    return;
                }
                Runnable callback = ((ReceiverOwner) target).callback;
                callback.run();
        }
    }
}

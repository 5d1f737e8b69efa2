/*
 * Receives the Wi-Fi scan results broadcast for a WifiScanTask: records whether the results were
 * updated and the current results in the shared holders, then releases the waiting task.
 */
package app.channel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import java.util.concurrent.CountDownLatch;

import runtime.ReasonHolder;
import runtime.ResultHolder;

public final class ScanResultsReceiver extends BroadcastReceiver {
    public final ReasonHolder reason;
    public final WifiManager wifiManager;
    public final ResultHolder result;
    public final CountDownLatch latch;

    public ScanResultsReceiver(
            ReasonHolder reason, WifiManager wifiManager, ResultHolder result, CountDownLatch latch) {
        this.reason = reason;
        this.wifiManager = wifiManager;
        this.result = result;
        this.latch = latch;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        reason.value =
                intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
                        ? "updated"
                        : "not_updated";
        result.value = wifiManager.getScanResults();
        latch.countDown();
    }
}

/*
 * Waits for one Wi-Fi scan results broadcast and reports what happened to a MethodResult. run
 * shares two holders and a one-count latch with a ScanResultsReceiver, then hands the same
 * holders, the request payload and the callback to a ScanResultDispatch.
 */
package app.channel;

import runtime.ReasonHolder;
import runtime.ResultHolder;

import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;

import compat.ReceiverCompat;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import messaging.MethodResult;

import org.json.JSONObject;

import uk.co.welsavan.airwaves.MainActivity;

/**
 * Registers a receiver for the scan results broadcast, waits up to 12 seconds for it, then
 * hands the outcome back on the UI thread.
 */
public final class WifiScanTask implements Runnable {
    public final int sdkVersion;
    public final MainActivity activity;
    public final WifiManager wifiManager;
    public final JSONObject payload;
    public final MethodResult callback;

    public WifiScanTask(
            int sdkVersion,
            MainActivity activity,
            WifiManager wifiManager,
            JSONObject payload,
            MethodResult callback) {
        this.sdkVersion = sdkVersion;
        this.activity = activity;
        this.wifiManager = wifiManager;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public void run() {
        ReasonHolder reason = new ReasonHolder();
        // Stays "timeout" unless replaced during the wait, which is how the dispatch sees a wait
        // that ran out.
        reason.value = "timeout";
        ResultHolder result = new ResultHolder();

        CountDownLatch latch = new CountDownLatch(1);
        ScanResultsReceiver receiver =
                new ScanResultsReceiver(reason, wifiManager, result, latch);
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.registerReceiver(activity, receiver, filter);
        } else {
            activity.registerReceiver(receiver, filter);
        }
        try {
            // The boolean from await is not read; the holders alone decide what is reported.
            latch.await(12_000L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // Passed on unchecked, since Runnable.run cannot declare it.
            throw rethrow(interrupted);
        } finally {
            // Unregistering in finally removes the receiver however the wait ends; on interruption
            // nothing is posted to the callback.
            activity.unregisterReceiver(receiver);
        }
        activity.runOnUiThread(new ScanResultDispatch(payload, reason, result, callback, 0));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

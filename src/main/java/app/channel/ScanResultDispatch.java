/*
 * Runs on the UI thread after a WifiScanTask's wait: adds the broadcast's reason ("timeout" when
 * none came) and the scan results to the payload, and answers the callback with it.
 */
package app.channel;

import android.net.wifi.ScanResult;

import java.util.List;

import messaging.MethodResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import runtime.ReasonHolder;
import runtime.ResultHolder;

import uk.co.welsavan.airwaves.MainActivity;

public final class ScanResultDispatch implements Runnable {
    public final JSONObject payload;
    public final ReasonHolder reason;
    public final ResultHolder result;
    public final MethodResult callback;
    public final int kind;

    public ScanResultDispatch(
            JSONObject payload,
            ReasonHolder reason,
            ResultHolder result,
            MethodResult callback,
            int kind) {
        this.payload = payload;
        this.reason = reason;
        this.result = result;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            payload.put("reason", reason.value);
            // No broadcast leaves the results null, reported as an empty list.
            JSONArray results = new JSONArray();
            if (result.value != null) {
                for (Object r : (List<?>) result.value) {
                    results.put(MainActivity.scanResultToJson((ScanResult) r));
                }
            }
            payload.put("resultCount", results.length());
            payload.put("results", results);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        callback.success(payload.toString());
    }
}

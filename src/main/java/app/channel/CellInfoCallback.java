/*
 * Bridges TelephonyCallback cell info updates to a ScanResultListener as a JSON string built by
 * the activity.
 */
package app.channel;

import android.telephony.TelephonyCallback;

import events.ScanResultListener;

import java.util.List;

import runtime.NullChecks;

import uk.co.welsavan.airwaves.MainActivity;

/** Reports the activity's current cell info to the listener whenever it changes. */
public final class CellInfoCallback extends TelephonyCallback
        implements TelephonyCallback.CellInfoListener {

    public final MainActivity activity;
    public final ScanResultListener listener;

    public CellInfoCallback(MainActivity activity, ScanResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onCellInfoChanged(List cellInfo) {
        // The payload comes from getCellInfoJson on the activity rather than from cellInfo, which
        // must still be non-null.
        NullChecks.checkParameterIsNotNull(cellInfo, "cellInfo");
        ScanResultListener sub = listener;
        // With a null listener the update is dropped.
        if (sub != null) {
            sub.onResult(activity.getCellInfoJson().toString());
        }
    }
}

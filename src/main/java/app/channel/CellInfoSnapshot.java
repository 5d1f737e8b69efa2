/*
 * Immutable record of one cell's identity and registration state plus a TelephonyManager;
 * SortKeyComparator kind 0 orders these by areaCode.
 */
package app.channel;

import android.telephony.TelephonyManager;

import runtime.NullChecks;

public final class CellInfoSnapshot {
    public final int cellId;
    public final int areaCode;
    public final boolean registered;
    public final String carrier;
    public final String mcc;
    public final String mnc;
    public final TelephonyManager telephony;

    public CellInfoSnapshot(
            int cellId,
            int areaCode,
            boolean registered,
            String carrier,
            String mcc,
            String mnc,
            TelephonyManager telephony) {
        // The three strings must be non-null; cellId, areaCode and registered are primitives, and
        // telephony is stored unchecked, so it may be null.
        NullChecks.checkParameterIsNotNull(carrier, "carrier");
        NullChecks.checkParameterIsNotNull(mcc, "mcc");
        NullChecks.checkParameterIsNotNull(mnc, "mnc");
        this.cellId = cellId;
        this.areaCode = areaCode;
        this.registered = registered;
        this.carrier = carrier;
        this.mcc = mcc;
        this.mnc = mnc;
        this.telephony = telephony;
    }
}

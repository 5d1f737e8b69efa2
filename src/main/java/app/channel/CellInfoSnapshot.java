/*
 * Immutable record of one active SIM subscription plus the TelephonyManager scoped to it;
 * SortKeyComparator kind 0 orders these by simSlotIndex.
 */
package app.channel;

import android.telephony.TelephonyManager;

import runtime.NullChecks;

public final class CellInfoSnapshot {
    public final int subscriptionId;
    public final int simSlotIndex;
    public final boolean isEmbedded;
    public final String carrier;
    public final String mcc;
    public final String mnc;
    public final TelephonyManager telephony;

    public CellInfoSnapshot(
            int subscriptionId,
            int simSlotIndex,
            boolean isEmbedded,
            String carrier,
            String mcc,
            String mnc,
            TelephonyManager telephony) {
        // The three strings must be non-null; the id, slot and embedded flag are primitives, and
        // telephony is stored unchecked, so it may be null.
        NullChecks.checkParameterIsNotNull(carrier, "carrier");
        NullChecks.checkParameterIsNotNull(mcc, "mcc");
        NullChecks.checkParameterIsNotNull(mnc, "mnc");
        this.subscriptionId = subscriptionId;
        this.simSlotIndex = simSlotIndex;
        this.isEmbedded = isEmbedded;
        this.carrier = carrier;
        this.mcc = mcc;
        this.mnc = mnc;
        this.telephony = telephony;
    }
}

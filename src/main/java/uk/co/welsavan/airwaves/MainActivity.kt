/*
 * Reads Wi-Fi scan results and cellular cell information from the Android platform and turns them
 * into org.json objects keyed by field name. getCellInfoJson is the main path. It lists active
 * subscriptions through getSubscriptions and asks each subscription-scoped TelephonyManager for
 * its cells. It then uses getServiceStateCellKeys and cellIdentityKey to pick serving cells, and
 * serialises each cell with cellInfoToJson, whose put helpers decide which unavailable values are
 * dropped. When no subscription can be listed, it falls back to the default TelephonyManager with
 * no per-subscription fields, while clearCellCallbacks unregisters and empties the stored
 * TelephonyManager and callback pairs.
 */
package uk.co.welsavan.airwaves

import io.flutter.embedding.android.FlutterActivity
import app.channel.CellInfoCallback
import app.channel.CellInfoSnapshot
import app.channel.FlutterChannelHandler
import app.channel.SortKeyComparator
import app.channel.WifiResultsReceiver

import android.Manifest
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.telephony.AccessNetworkConstants
import android.telephony.CellIdentity
import android.telephony.CellIdentityGsm
import android.telephony.CellIdentityLte
import android.telephony.CellIdentityNr
import android.telephony.CellIdentityWcdma
import android.telephony.CellInfo
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoNr
import android.telephony.CellInfoWcdma
import android.telephony.CellSignalStrengthNr
import android.telephony.SubscriptionManager
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log

import compat.ReceiverCompat
import events.ScanResultListener
import permissions.PermissionUtils

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : FlutterActivity() {
    companion object {
        private val DEFAULT_FLAG = 0

        /**
         * Copies the scan fields into a new JSONObject, with every double quote removed from the
         * SSID, so a quoted name like "Home" is stored as Home. The version-gated keys are simply
         * absent on older releases.
         */
        @JvmStatic
        fun scanResultToJson(result: ScanResult): JSONObject {
            val network = JSONObject()
            network.put("bssid", result.BSSID)
            network.put("ssid", result.SSID.replace("\"", ""))
            network.put("frequency", result.frequency)
            network.put("level", result.level)
            network.put("capabilities", result.capabilities)
            network.put("timestamp", result.timestamp)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                network.put("wifiStandard", result.getWifiStandard())
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    // is6GHz is looked up and invoked by reflection; any failure is swallowed,
                    // which leaves is6ghz out of the object while every other key stays.
                    network.put("is6ghz", ScanResult::class.java.getMethod("is6GHz").invoke(result))
                } catch (_: Exception) {}
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // An exception from any of these three reads aborts the rest of the block, so
                    // a failure on channelWidth also leaves out both centre frequencies.
                    network.put("channelWidth", result.channelWidth)
                    network.put("centerFreq0", result.centerFreq0)
                    network.put("centerFreq1", result.centerFreq1)
                } catch (_: Exception) {}
            }
            return network
        }

        /**
         * Dispatches on the concrete CellInfo subtype and returns null for any other subtype, and
         * for NR on releases below Q; callers skip null results. Every branch writes type, level,
         * asuLevel and isRegistered.
         */
        private fun cellInfoToJson(cell: CellInfo): JSONObject? {
            return when (cell) {
                is CellInfoLte -> {
                    val id = cell.cellIdentity
                    val ss = cell.cellSignalStrength
                    val obj = JSONObject()
                    obj.put("type", "LTE")
                    // cellId is always written, even for an unknown value; mcc and mnc come from
                    // the integer getters and are also always written, so an unknown code appears
                    // as its integer text.
                    putLongIfValid(obj, "cellId", id.ci.toLong())
                    putStringIfValid(obj, "mcc", id.mcc.toString())
                    putStringIfValid(obj, "mnc", id.mnc.toString())
                    putLongIfValid(obj, "tac", id.tac.toLong())
                    putLongIfValid(obj, "pci", id.pci.toLong())
                    putLongIfValid(obj, "earfcn", id.earfcn.toLong())
                    putLongIfValid(obj, "bandwidth", id.bandwidth.toLong())

                    // Fall back to dBm when RSRP is unavailable.
                    val rsrp = ss.rsrp
                    // Example: an rsrp of -95 is used as is, while an unavailable rsrp of
                    // Int.MAX_VALUE switches level to ss.dbm.
                    val lvl = if (rsrp == Int.MAX_VALUE) ss.dbm else rsrp
                    putLongIfValid(obj, "level", lvl.toLong())
                    putLongIfValid(obj, "asuLevel", ss.asuLevel.toLong())
                    putLongIfValid(obj, "timingAdvance", ss.timingAdvance.toLong())
                    obj.put("isRegistered", cell.isRegistered)
                    obj
                }
                is CellInfoNr -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val id = cell.cellIdentity
                        val ss = cell.cellSignalStrength as CellSignalStrengthNr
                        val obj = JSONObject()
                        obj.put("type", "5G_NR")

                        // Best-effort extraction via reflection
                        var nci = 0L
                        try {
                            // NR identity values are read from declared fields by reflection; nci
                            // stays 0 if the lookup fails, and because cellId is always written,
                            // the object then carries cellId 0.
                            val field = id.javaClass.getDeclaredField("nci")
                            field.isAccessible = true
                            nci = field.getLong(id)
                        } catch (_: Exception) {}

                        try {
                            putLongIfValid(obj, "cellId", nci)

                            // getIntField returns 0 on any failure and 0 is not filtered, so a
                            // missing tac, pci, arfcn or channelBandwidth field is written as 0
                            // and a missing mcc or mnc as "0".
                            putStringIfValid(obj, "mcc", getIntField(id, "mcc").toString())
                            putStringIfValid(obj, "mnc", getIntField(id, "mnc").toString())
                            putLongIfValid(obj, "tac", getIntField(id, "tac").toLong())
                            putLongIfValid(obj, "pci", getIntField(id, "pci").toLong())
                            putLongIfValid(obj, "arfcn", getIntField(id, "arfcn").toLong())
                            putLongIfValid(obj, "bandwidth", getIntField(id, "channelBandwidth").toLong())
                        } catch (_: Exception) {}

                        // Fall back to dBm when SS-RSRP is unavailable
                        val ssRsrp = ss.ssRsrp
                        val ssDbm = ss.dbm
                        // Same fallback as LTE: an SS-RSRP of Int.MAX_VALUE makes level the dbm
                        // value instead.
                        val lvl = if (ssRsrp == Int.MAX_VALUE) ssDbm else ssRsrp
                        putLongIfValid(obj, "level", lvl.toLong())
                        putLongIfValid(obj, "asuLevel", ss.asuLevel.toLong())
                        obj.put("isRegistered", cell.isRegistered)

                        obj
                    } else {
                        null
                    }
                }
                is CellInfoWcdma -> {
                    val id = cell.cellIdentity
                    val ss = cell.cellSignalStrength
                    val obj = JSONObject()
                    obj.put("type", "WCDMA")
                    putLongIfValid(obj, "cellId", id.cid.toLong())
                    putStringIfValid(obj, "mcc", id.mcc.toString())
                    putStringIfValid(obj, "mnc", id.mnc.toString())
                    putLongIfValid(obj, "lac", id.lac.toLong())
                    putLongIfValid(obj, "psc", id.psc.toLong())
                    putLongIfValid(obj, "uarfcn", id.uarfcn.toLong())
                    // WCDMA, GSM and CDMA have no RSRP fallback; level is taken straight from the
                    // signal strength's dbm value.
                    putLongIfValid(obj, "level", ss.dbm.toLong())
                    putLongIfValid(obj, "asuLevel", ss.asuLevel.toLong())
                    obj.put("isRegistered", cell.isRegistered)
                    obj
                }
                is CellInfoGsm -> {
                    val id = cell.cellIdentity
                    val ss = cell.cellSignalStrength
                    val obj = JSONObject()
                    obj.put("type", "GSM")
                    putLongIfValid(obj, "cellId", id.cid.toLong())
                    putStringIfValid(obj, "mcc", id.mcc.toString())
                    putStringIfValid(obj, "mnc", id.mnc.toString())
                    putLongIfValid(obj, "lac", id.lac.toLong())
                    putLongIfValid(obj, "arfcn", id.arfcn.toLong())
                    putLongIfValid(obj, "bsic", id.bsic.toLong())
                    putLongIfValid(obj, "level", ss.dbm.toLong())
                    putLongIfValid(obj, "asuLevel", ss.asuLevel.toLong())
                    obj.put("isRegistered", cell.isRegistered)
                    obj
                }
                is CellInfoCdma -> {
                    val id = cell.cellIdentity
                    val ss = cell.cellSignalStrength
                    val obj = JSONObject()
                    obj.put("type", "CDMA")
                    // The CDMA identity has no mcc or mnc keys, and its basestationId is written
                    // as cellId, so it is always present.
                    putLongIfValid(obj, "cellId", id.basestationId.toLong())
                    putLongIfValid(obj, "systemId", id.systemId.toLong())
                    putLongIfValid(obj, "networkId", id.networkId.toLong())
                    putLongIfValid(obj, "level", ss.dbm.toLong())
                    putLongIfValid(obj, "asuLevel", ss.asuLevel.toLong())
                    obj.put("isRegistered", cell.isRegistered)
                    obj
                }
                else -> null
            }
        }

        /**
         * Example: a tac equal to Int.MAX_VALUE or Long.MAX_VALUE is omitted, while cellId, level
         * or asuLevel holding that value are still written.
         */
        private fun putLongIfValid(obj: JSONObject, key: String, value: Long) {
            // Omit the unavailable sentinels, except for keys that are always reported.
            if (key == "cellId" || key == "level" || key == "asuLevel" ||
                (value != Long.MAX_VALUE && value != Int.MAX_VALUE.toLong())) {
                obj.put(key, value)
            }
        }

        private fun putStringIfValid(obj: JSONObject, key: String, value: String) {
            // Skip the Integer.MAX_VALUE sentinel (2147483647) and empty values, except for mcc and mnc.
            if (key == "mcc" || key == "mnc" || (value != "2147483647" && value.isNotEmpty())) {
                obj.put(key, value)
            }
        }

        /**
         * Reads a field declared on the object's own runtime class as an int, returning 0 when the
         * field is missing, inaccessible or not readable as an int.
         */
        private fun getIntField(obj: Any, name: String): Int {
            return try {
                val f = obj.javaClass.getDeclaredField(name)
                f.isAccessible = true
                f.getInt(obj)
            } catch (_: Exception) {
                0
            }
        }

        /**
         * Builds a string key from the identity type and two of its values; for example, an LTE
         * identity with ci 123 and pci 45 gives "lte:123:45". Null input and any other identity
         * type, CDMA included, give null, so such cells can never match a serving key.
         */
        private fun cellIdentityKey(id: CellIdentity?): String? {
            if (id == null) return null

            return when {
                // The NR key is only built from Q, because the check requires that release before
                // treating the identity as CellIdentityNr.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && id is CellIdentityNr -> {
                    "nr:${id.nci}:${id.pci}"
                }
                id is CellIdentityLte -> {
                    "lte:${id.ci}:${id.pci}"
                }
                id is CellIdentityWcdma -> {
                    "wcdma:${id.cid}:${id.psc}"
                }
                id is CellIdentityGsm -> {
                    "gsm:${id.cid}:${id.lac}"
                }
                else -> null
            }
        }

        /**
         * Returns the identity keys of the cells registered on the WWAN transport according to
         * ServiceState's NetworkRegistrationInfoList, used to pick the serving cells out of the
         * observed cell list.
         */
        fun getServiceStateCellKeys(telephonyManager: TelephonyManager): Set<String> {
            // Below R an empty set is returned, which makes getCellInfoJson use its
            // registered-cell fallback for that subscription.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptySet()

            return try {
                // A null ServiceState or any exception thrown while reading it gives an empty set
                // rather than an error.
                val state = telephonyManager.getServiceState() ?: return emptySet()
                val regs = state.getNetworkRegistrationInfoList()

                // Only WWAN registrations count, and mapNotNull drops a registration whose
                // identity has no key; duplicate keys collapse into one entry of the set.
                regs
                    .filter { it.transportType == AccessNetworkConstants.TRANSPORT_TYPE_WWAN }
                    .mapNotNull { reg ->
                        cellIdentityKey(reg.getCellIdentity())
                    }
                    .toSet()
            } catch (_: Exception) {
                emptySet()
            }
        }
    }

    private val platformChannel = "uk.co.welsavan.airwaves/platform"
    private val wifiEventsChannel = "uk.co.welsavan.airwaves/wifi_events"
    private val cellEventsChannel = "uk.co.welsavan.airwaves/cell_events"

    private var wifiScanReceiver: WifiResultsReceiver? = null
    /**
     * Each entry pairs the TelephonyManager a callback was registered on with that callback, so
     * clearCellCallbacks can unregister it on the same manager.
     */
    private val cellCallbacks = ArrayList<Pair<TelephonyManager, Any>>()

    /**
     * Joins the three channels: the platform channel is answered by a FlutterChannelHandler,
     * wifi_events streams fresh scan results while listened to, and cell_events streams the cell
     * JSON on each change from every subscription's manager (the default one without any).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setMethodCallHandler(platformChannel, FlutterChannelHandler(0, this))
        setStreamHandler(wifiEventsChannel, object : StreamHandler {
            override fun onListen(sink: ScanResultListener) {
                val receiver = WifiResultsReceiver(this@MainActivity, sink)
                wifiScanReceiver = receiver
                ReceiverCompat.registerReceiver(
                    this@MainActivity, receiver, IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
                )
            }

            override fun onCancel() {
                wifiScanReceiver?.let { unregisterReceiver(it) }
                wifiScanReceiver = null
            }
        })
        setStreamHandler(cellEventsChannel, object : StreamHandler {
            override fun onListen(sink: ScanResultListener) {
                val managers = getSubscriptions().map { it.telephony }.ifEmpty {
                    listOfNotNull(getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
                }
                managers.forEach { manager ->
                    val callback = CellInfoCallback(this@MainActivity, sink)
                    manager.registerTelephonyCallback(mainExecutor, callback)
                    cellCallbacks.add(Pair(manager, callback))
                }
            }

            override fun onCancel() = clearCellCallbacks()
        })
    }

    /**
     * Returns one CellInfoSnapshot per active subscription. The result is an empty list when the
     * device lacks telephony, the READ_PHONE_STATE check does not return PERMISSION_GRANTED, a
     * system service is unavailable, or the subscription list is null or throws SecurityException.
     * An empty result sends getCellInfoJson to its single-manager path.
     */
    fun getSubscriptions(): List<CellInfoSnapshot> {
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) return emptyList()
        if (PermissionUtils.check(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return emptyList()
        }

        val root = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return emptyList()
        val manager =
            getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
                ?: return emptyList()

        // Active subs may include pSIM and/or eSIM profiles
        val active = try {
            manager.activeSubscriptionInfoList
        } catch (_: SecurityException) {
            null
        } ?: return emptyList()

        return active.map { sub ->
            val isEsim =
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && sub.isEmbedded

            // From Q the string getter is used and a null becomes an empty string; earlier
            // releases convert the integer code with toString.
            val mcc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                (sub.mccString ?: "")
            } else {
                sub.mcc.toString()
            }

            val mnc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                (sub.mncString ?: "")
            } else {
                sub.mnc.toString()
            }

            // The carrier name is preferred over the display name, and the text is empty when both
            // are null.
            val carrier = (sub.carrierName ?: sub.displayName ?: "").toString()
            // TelephonyManager scoped to this subscription
            val tele = root.createForSubscriptionId(sub.subscriptionId)

            // The list is sorted with SortKeyComparator(0) before returning, so the output order
            // follows that comparator rather than the platform's order.
            CellInfoSnapshot(sub.subscriptionId, sub.simSlotIndex, isEsim, carrier, mcc, mnc, tele)
        }.sortedWith(SortKeyComparator(0))
    }

    /**
     * Builds one flat JSON array of cells. With subscriptions, each subscription contributes its
     * preferred cells followed by its unregistered neighbours, each tagged with subscription
     * fields and matchedBy; without them, the default manager's cells are added untagged.
     */
    fun getCellInfoJson(): JSONArray {
        val cells = JSONArray()

        val subs = getSubscriptions()
        // Use the subscription-aware path if we could enumerate subscriptions
        if (subs.isNotEmpty()) {
            // Collect raw observed lists per subscription first
            val observedPerSub: List<Pair<CellInfoSnapshot, List<CellInfo>>> = subs.map { s ->
                val observed = try {
                    // A SecurityException or a null result gives this subscription an empty list
                    // instead of failing the whole call.
                    s.telephony.getAllCellInfo()
                } catch (_: SecurityException) {
                    null
                }

                Pair(s, observed ?: emptyList())
            }

            // Pool all observed cells across subscriptions
            val poolAll = observedPerSub.flatMap { it.second }

            // For each subscription, prefer serving cells from ServiceState when available
            observedPerSub.forEach { group ->
                val subInfo = group.first
                val observed = group.second
                // servingSet is filtered from poolAll, not from this subscription's own list.
                // Example: if sub A's ServiceState key is "lte:123:45" and only sub B's list holds
                // a registered LTE cell with ci 123 and pci 45, that cell is still emitted under
                // A.
                val servingKeys = getServiceStateCellKeys(subInfo.telephony)
                val servingSet = if (servingKeys.isNotEmpty()) {
                    poolAll
                        .filter { cell ->
                            val id = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                cellIdentityKey(cell.cellIdentity)
                            } else {
                                null
                            }

                            // A pooled cell matches only if its key is a serving key and the cell
                            // itself is registered; distinctBy then keeps the first cell per key,
                            // so a cell reported by several managers appears once.
                            id != null && servingKeys.contains(id) && cell.isRegistered
                        }
                        .distinctBy { cell ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                cellIdentityKey(cell.cellIdentity)
                            } else {
                                null
                            }
                        }
                } else {
                    emptyList<CellInfo>()
                }

                // Fallbacks if serviceState returned nothing useful yet
                val preferred: List<CellInfo> = if (servingSet.isNotEmpty()) {
                    servingSet
                } else {
                    // Without a serving set, the registered cells from this subscription's own
                    // list become the preferred cells.
                    val registeredLocal = observed.filter { it.isRegistered }
                    registeredLocal
                }

                // Append non-registered neighbours last
                val neighbours = observed.filterNot { it.isRegistered }
                val ordered = ArrayList<CellInfo>(preferred.size + neighbours.size)
                ordered.addAll(preferred)
                ordered.addAll(neighbours)

                // Because preferred is the servingSet whenever that set is non-empty and
                // neighbours are all unregistered, every preferred cell is tagged serviceState in
                // that case and every other cell is tagged cellList.
                ordered.forEach { cell ->
                    val json = cellInfoToJson(cell) ?: return@forEach
                    json.put("subId", subInfo.subscriptionId)
                    json.put("simSlot", subInfo.simSlotIndex)
                    json.put("isEmbedded", subInfo.isEmbedded)
                    json.put("simCarrier", subInfo.carrier)

                    // Records which path selected the cell.
                    json.put("matchedBy", if (servingSet.isNotEmpty() && cell.isRegistered) "serviceState" else "cellList")
                    cells.put(json)
                }
            }

            return cells
        }

        // Reached only when getSubscriptions returned nothing. Cells from the default
        // TelephonyManager are written without subscription keys or matchedBy, and a missing
        // service, null list or SecurityException yields an empty array.
        val telephony = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        val observed = try {
            telephony?.getAllCellInfo()
        } catch (_: SecurityException) {
            null
        }
        observed?.forEach { cell ->
            val json = cellInfoToJson(cell) ?: return@forEach
            cells.put(json)
        }
        return cells
    }

    /**
     * From TIRAMISU a NEARBY_WIFI_DEVICES grant is enough; otherwise, and on older releases, the
     * result depends on ACCESS_FINE_LOCATION alone.
     */
    fun hasScanPermission(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (PermissionUtils.check(this, Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED) {
                return true
            }
        }
        return PermissionUtils.check(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Unregistration only runs from S, where TelephonyCallback exists, and each failure is logged
     * while the loop continues. The list is cleared on every release, so its entries are dropped
     * even where nothing was unregistered.
     */
    private fun clearCellCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cellCallbacks.forEach { (telephonyManager, callback) ->
                try {
                    telephonyManager.unregisterTelephonyCallback(callback as TelephonyCallback)
                } catch (t: Exception) {
                    Log.e("AirWaves", "Failed to unregister cell watcher", t)
                }
            }
        }
        cellCallbacks.clear()
    }

}

/*
 * Answers Flutter channel traffic for Wi-Fi and cellular diagnostics and for the webview bridge,
 * with behaviour chosen by the constructor's kind and owner. onMethodCall reads system services
 * through the owning MainActivity and answers each method name with a JSON string, a Boolean or an
 * error, and it checks permissions first for scans and cell data. onMessage runs a bridge request
 * and turns success or any Throwable into a reply list: one element on success, three on error.
 * onReply reads replies coming back. It treats a list longer than one element as an error and
 * anything that is not a list as a channel failure, then reports through a per-kind helper.
 * asListenableFuture registers a deferred callback on the owner and returns a fixed label.
 */
package app.channel

import deferred.DeferredCallback
import deferred.DeferredHolder
import deferred.DeferredSource
import bridge.DeferredListener

import results.PigeonErrorReporter
import results.PigeonErrorSender
import permissions.PermissionUtils
import keyevents.KeyEventReplyHandler
import messaging.ChannelCall
import messaging.MethodResult
import messaging.MessageHandler
import messaging.MessageListener
import messaging.ReplyHandler
import completion.DeferredHandler
import completion.DeferredResult
import webview.InstanceManagerHost
import webview.PigeonApiDelegate
import webview.PigeonCallback
import webview.PigeonError
import webview.PigeonHostApi
import webview.PigeonProxyRegistrar
import webview.PigeonSetCallback
import webview.SslErrorType

import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.http.SslError
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.telephony.ServiceState
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import org.json.JSONException
import org.json.JSONObject

import uk.co.welsavan.airwaves.MainActivity

/**
 * Each callback casts owner to a different type depending on kind, so kind and owner must be
 * paired correctly or the cast throws ClassCastException. onMethodCall needs a MainActivity.
 * onReply kind 3 needs a FlutterChannelHandler whose own owner is a KeyEventReplyHandler. Kinds 12
 * and 17 in onMessage and most kinds in onReply need a PigeonProxyRegistrar, InstanceManagerHost
 * or PigeonHostApi as shown in each branch.
 */
class FlutterChannelHandler(
    val kind: Int,
    val owner: Any
) : MessageHandler, DeferredHandler, ReplyHandler, MessageListener {

    /**
     * Every branch answers result exactly once, or returns after an error, except
     * triggerScanAndWait. That branch passes result to a background WifiScanTask and does not
     * answer it on this thread.
     */
    @Throws(JSONException::class)
    override fun onMethodCall(call: ChannelCall, result: MethodResult) {
        val activity = owner as MainActivity

        // The name is read from call.method. A null or unrecognised name reaches
        // notImplemented.
        when (call.method) {
            "getWifiDiagnostics" -> {
                // Keys are added step by step, and each probe is guarded on its own. One failing
                // probe only drops or replaces its own key, and the rest of the report is still
                // sent.
                val diag = JSONObject()
                // A missing WifiManager still counts as a successful call, but the payload is just
                // {"error":"no WifiManager"} and no other keys.
                val wm = (activity.getSystemService(Context.WIFI_SERVICE) as WifiManager?)
                    ?: run {
                        result.success(JSONObject().put("error", "no WifiManager").toString())
                        return
                    }
                diag.put("wifiEnabled", wm.isWifiEnabled())
                diag.put("scanPermission", activity.hasScanPermission())
                // Only PERMISSION_GRANTED is treated as granted. Any other value reports false.
                diag.put("fineLocation", PermissionUtils.check(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                // The nearby-Wi-Fi permission key is only present from SDK 33 upward. On older
                // devices the JSON simply lacks it, and it does not report false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    diag.put("nearbyWifi", PermissionUtils.check(activity, "android.permission.NEARBY_WIFI_DEVICES") == PackageManager.PERMISSION_GRANTED)
                }
                // Any exception here is swallowed, so the is5GHzSupported key is left out instead
                // of set to false.
                try { diag.put("is5GHzSupported", wm.is5GHzBandSupported()) } catch (_: Exception) {}
                try {
                    // Called by reflection, so a device or SDK without the method ends in the
                    // catch. There the value becomes a string such as "unknown
                    // (NoSuchMethodException)" in place of a Boolean.
                    val is6 = android.net.wifi.WifiManager::class.java.getMethod("is6GHzBandSupported")
                        .invoke(wm)
                    diag.put("is6GHzSupported", is6)
                } catch (e: Exception) { diag.put("is6GHzSupported", "unknown (${e.javaClass.simpleName})") }
                // Location services count as on if either the GPS or the network provider is
                // enabled. A null LocationManager makes both comparisons false.
                val lm = activity.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager?
                diag.put("locationServicesOn", lm?.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) == true
                    || lm?.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER) == true)
                // Current connected network
                try {
                    // A networkId of -1 is treated as not connected, and the "connected" object is
                    // then left out entirely.
                    val info = wm.connectionInfo
                    if (info != null && info.networkId != -1) {
                        val conn = JSONObject()
                        // Surrounding double quotes are stripped, so "\"HomeNet\"" becomes
                        // HomeNet. A null SSID becomes an empty string.
                        conn.put("ssid", (info.ssid ?: "").trim('"'))
                        conn.put("frequency", info.frequency)
                        conn.put("rssi", info.rssi)
                        conn.put("linkSpeedMbps", info.linkSpeed)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // wifiStandard is only read on SDK 30 and above, so the key is absent
                            // on older releases.
                            conn.put("wifiStandard", info.wifiStandard)
                        }
                        diag.put("connected", conn)
                    }
                } catch (e: Exception) { diag.put("connectedError", e.javaClass.simpleName) }
                // Scan results summary
                val scanResults = try { wm.scanResults } catch (_: Exception) { null }
                // With no scan list, the permission state is folded into the text so the caller
                // can tell why. For example, a denied permission gives "null (no permission)".
                if (scanResults == null) {
                    diag.put("scanResults", "null (${if (activity.hasScanPermission()) "permission ok" else "no permission"})")
                    result.success(diag.toString())
                } else {
                    diag.put("resultCount", scanResults.size)
                    // Each scan result is counted in exactly one of these four buckets, so their
                    // sum equals resultCount.
                    var band24 = 0; var band5 = 0; var band6 = 0; var other = 0
                    // Long.MAX_VALUE marks "no usable age seen yet". It is turned into -1 in the
                    // output if it survives the loop.
                    var newestAge = Long.MAX_VALUE
                    // The clock is scaled from milliseconds to microseconds so it can be
                    // subtracted directly from ScanResult.timestamp, which is in microseconds
                    // since boot.
                    val nowMicros = android.os.SystemClock.elapsedRealtime() * 1000L
                    val sixGAPs = org.json.JSONArray()
                    for (sr in scanResults) {
                        val freq = sr.frequency
                        // Below SDK 30, or when the reflective is6GHz call fails, the flag is
                        // false and the band is decided by frequency alone.
                        val is6GHz = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            try { ScanResult::class.java.getMethod("is6GHz").invoke(sr) as Boolean } catch (_: Exception) { false }
                        } else false
                        when {
                            // The order matters. 6 GHz is tested before 5 GHz because 5955 also
                            // passes the >= 5000 test. Traced: 5955 goes to band6, 5180 to band5,
                            // 2437 to band24, and 4900 to other.
                            is6GHz || freq >= 5925 -> band6++
                            freq >= 5000 -> band5++
                            freq in 2400..2500 -> band24++
                            else -> other++
                        }
                        // Example: a clock of 100,000 ms gives 100,000,000 µs. A timestamp of
                        // 97,500,000 µs then gives an age of 2,500 ms, reported later as 2 s.
                        val ageMs = (nowMicros - sr.timestamp) / 1000L
                        // Only ages from 0 up to the current minimum update it. A negative age,
                        // from a timestamp later than the clock, is ignored and never becomes the
                        // newest.
                        if (ageMs in 0 until newestAge) newestAge = ageMs
                        // This uses the same test as the band6 count, so sixGhzResults always has
                        // exactly band6 entries.
                        if (is6GHz || freq >= 5925) {
                            sixGAPs.put(JSONObject()
                                .put("ssid", if (sr.SSID.isNullOrBlank()) "<hidden>" else sr.SSID)
                                .put("bssid", sr.BSSID)
                                .put("freq", freq)
                                .put("is6GHzFlag", is6GHz)
                                .put("ageSec", ageMs / 1000L)
                            )
                        }
                    }
                    diag.put("band24", band24)
                    diag.put("band5", band5)
                    diag.put("band6", band6)
                    diag.put("bandOther", other)
                    // Ages are reported in whole seconds by integer division, so 2,500 ms becomes
                    // 2. The sentinel becomes -1 when no result had a usable age.
                    diag.put("newestResultAgeSec", if (newestAge == Long.MAX_VALUE) -1L else newestAge / 1000L)
                    diag.put("sixGhzResults", sixGAPs)
                    result.success(diag.toString())
                }
            }
            "startWifiScan" -> {
                // The permission is checked before touching WifiManager, so a denied caller gets a
                // PERMISSION_DENIED error and no scan is started.
                if (!activity.hasScanPermission()) {
                    result.error("PERMISSION_DENIED", "Location or Nearby-Wi-Fi permission required for WiFi scans", null)
                    return
                }
                val wm = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager?
                val ok = wm?.startScan() ?: false
                // false covers both a missing WifiManager and a startScan call that returned
                // false. The caller cannot tell the two apart.
                result.success(ok)
            }
            "triggerScanAndWait" -> {
                if (!activity.hasScanPermission()) {
                    result.error("PERMISSION_DENIED", "Location or Nearby-Wi-Fi permission required for WiFi scans", null)
                    return
                }
                val wm = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager?
                if (wm == null) {
                    result.success(JSONObject().put("error", "no WifiManager").toString())
                    return
                }
                // Unlike getWifiDiagnostics, this report starts with sdkInt so the other values
                // can be read against the platform level.
                val diag = JSONObject()
                diag.put("sdkInt", android.os.Build.VERSION.SDK_INT)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // The isScanThrottleEnabled property exists only from SDK 31. Older releases
                    // get the string "n/a", so the value's type varies between Boolean and String.
                    diag.put("scanThrottleEnabled", wm.isScanThrottleEnabled)
                } else {
                    diag.put("scanThrottleEnabled", "n/a")
                }
                val startOk = wm.startScan()
                diag.put("startScanReturned", startOk)
                // Both the direct call and the reflective call end up side by side in diag. Either
                // one can be a Boolean or an "error: ..." string, and the direct one is
                // "unsupported_sdk" below SDK 30.
                val is6Direct: Any = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    try { wm.is6GHzBandSupported() } catch (e: Exception) { "error: ${e.javaClass.name}: ${e.message}" }
                } else "unsupported_sdk"
                var reflectionError: String? = null
                val is6Reflect: Any = try {
                    android.net.wifi.WifiManager::class.java.getMethod("is6GHzBandSupported").invoke(wm)
                } catch (e: Exception) {
                    val errorText = "error: ${e.javaClass.name}: ${e.message}"
                    // This holds the same text as the reflection value but without the "error: "
                    // prefix. It is only added as its own key when the reflective call threw.
                    reflectionError = "${e.javaClass.name}: ${e.message}"
                    errorText
                }
                diag.put("is6GHzSupportedDirect", is6Direct)
                diag.put("is6GHzSupportedReflection", is6Reflect)
                if (reflectionError != null) {
                    diag.put("is6GHzReflectionError", reflectionError)
                }
                // All keys are put into diag before the thread starts, so the task sees a finished
                // snapshot. Writing to diag from this thread after start would race with the task.
                // result is handed over together with diag.
                Thread(WifiScanTask(android.os.Build.VERSION.SDK_INT, activity, wm, diag, result)).start()
            }
            "getWifiScanResults" -> {
                if (!activity.hasScanPermission()) {
                    result.error("PERMISSION_DENIED", "Location or Nearby-Wi-Fi permission required for WiFi scans", null)
                    return
                }
                val wm = activity.getSystemService(Context.WIFI_SERVICE) as WifiManager?
                val list = wm?.scanResults ?: run {
                    result.success("[]")
                    return
                }

                val array = org.json.JSONArray()
                // Each ScanResult is converted by MainActivity.scanResultToJson, and the array
                // keeps the order the platform returned.
                list.forEach { array.put(MainActivity.scanResultToJson(it)) }
                result.success(array.toString())
            }
            "getCellInfo" -> {
                if (PermissionUtils.check(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                    // The JSON comes from activity.getCellInfoJson(), and it is only read once fine
                    // location is granted.
                    result.success(activity.getCellInfoJson().toString())
                } else {
                    result.error("PERMISSION_DENIED", "Location permission required for cellular info", null)
                }
            }
            "requestLocationPermission" -> {
                // The fine-location permission is always requested. Nearby-Wi-Fi devices is added
                // from SDK 33, where it is the extra permission scans can need.
                val permissions = mutableListOf("android.permission.ACCESS_FINE_LOCATION")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions.add(android.Manifest.permission.NEARBY_WIFI_DEVICES)
                }
                PermissionUtils.request(
                    activity,
                    permissions.toTypedArray(),
                    1001
                )
                // true is sent as soon as the request call returns. It means the request was
                // issued, not that the user granted anything.
                result.success(true)
            }
            "hasLocationPermission" -> {
                // Like the other checks, PERMISSION_GRANTED is the only value reported as true.
                result.success(PermissionUtils.check(activity, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
            }
            "isLocationServiceEnabled" -> {
                val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                result.success(lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || lm != null && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            }
            "getSimInfo" -> {
                // The permission and telephony flags are reported, but they do not gate the loop.
                // Each entry in activity.getSubscriptions() is always listed, and fields that need
                // permission fall back inside the loop.
                val result_map = JSONObject()
                result_map.put("hasTelephony", activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
                val hasPhoneState = PermissionUtils.check(activity, "android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
                result_map.put("hasPermission", hasPhoneState)
                val sims = org.json.JSONArray()
                val defaultDataId = SubscriptionManager.getDefaultDataSubscriptionId()
                val defaultVoiceId = SubscriptionManager.getDefaultVoiceSubscriptionId()
                val infos = activity.getSubscriptions()
                for (sub in infos) {
                    val sim = JSONObject()
                    // subId is the subscription's id. It is the value compared against the default
                    // data and voice subscription ids below.
                    val subId = sub.subscriptionId
                    val tm = sub.telephony
                    sim.put("subId", subId)
                    sim.put("slot", sub.simSlotIndex)
                    sim.put("isEmbedded", sub.isEmbedded)
                    sim.put("carrier", sub.carrier)
                    sim.put("mcc", sub.mcc)
                    sim.put("mnc", sub.mnc)
                    sim.put("networkOperator", tm.networkOperatorName ?: "")
                    // A SecurityException is mapped to NETWORK_TYPE_UNKNOWN, which renders as an empty string.
                    val netType = try { 
                        tm.dataNetworkType 
                    } catch (e: SecurityException) { 
                        TelephonyManager.NETWORK_TYPE_UNKNOWN
                    }
                    // Each code maps to a generation label. Any code not listed becomes "Type n",
                    // so 21 gives "Type 21".
                    val netTypeName = when (netType) {
                        TelephonyManager.NETWORK_TYPE_UNKNOWN -> ""
                        TelephonyManager.NETWORK_TYPE_GPRS -> "2G"
                        TelephonyManager.NETWORK_TYPE_EDGE -> "2G"
                        TelephonyManager.NETWORK_TYPE_UMTS -> "3G"
                        TelephonyManager.NETWORK_TYPE_CDMA -> "2G"
                        TelephonyManager.NETWORK_TYPE_EVDO_0 -> "3G"
                        TelephonyManager.NETWORK_TYPE_EVDO_A -> "3G"
                        TelephonyManager.NETWORK_TYPE_1xRTT -> "2G"
                        TelephonyManager.NETWORK_TYPE_HSDPA -> "3G HSPA"
                        TelephonyManager.NETWORK_TYPE_HSUPA -> "3G HSPA"
                        TelephonyManager.NETWORK_TYPE_HSPA -> "3G HSPA"
                        TelephonyManager.NETWORK_TYPE_IDEN -> "2G"
                        TelephonyManager.NETWORK_TYPE_EVDO_B -> "3G"
                        TelephonyManager.NETWORK_TYPE_LTE -> "4G LTE"
                        TelephonyManager.NETWORK_TYPE_EHRPD -> "3G"
                        TelephonyManager.NETWORK_TYPE_HSPAP -> "3G HSPA+"
                        TelephonyManager.NETWORK_TYPE_GSM -> "2G"
                        TelephonyManager.NETWORK_TYPE_IWLAN -> "Wi-Fi calling (IWLAN)"
                        19 -> "4G LTE-A"
                        TelephonyManager.NETWORK_TYPE_NR -> "5G"
                        else -> "Type $netType"
                    }
                    sim.put("dataNetworkType", netTypeName)
                    // The keys returned by MainActivity.getServiceStateCellKeys are joined with ",
                    // ". An empty list gives an empty string.
                    sim.put("registeredCell", MainActivity.getServiceStateCellKeys(tm).joinToString(", "))
                    // Each flag is true only when this entry's id equals the platform default, so
                    // at most one entry per flag matches unless ids repeat.
                    sim.put("isDefaultData", subId == defaultDataId)
                    sim.put("isDefaultVoice", subId == defaultVoiceId)
                    // Service state (Android 8.0+)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // A SecurityException and a null serviceState both end in the "Unknown"
                        // label below.
                        val serviceState = try { 
                            tm.serviceState?.state 
                        } catch (e: SecurityException) { 
                            null 
                        }
                        val serviceStateName = when (serviceState) {
                            ServiceState.STATE_IN_SERVICE -> "In service"
                            ServiceState.STATE_OUT_OF_SERVICE -> "No service"
                            ServiceState.STATE_EMERGENCY_ONLY -> "Emergency calls only"
                            ServiceState.STATE_POWER_OFF -> "Radio off"
                            else -> "Unknown"
                        }
                        sim.put("serviceState", serviceStateName)
                    }
                    // Signal strength (Android 10+)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val dbm = try {
                            // Only the first cell signal strength is used. A null at any step, or
                            // a SecurityException, leaves dbm null.
                            tm.signalStrength?.cellSignalStrengths?.firstOrNull()?.dbm
                        } catch (e: SecurityException) { null }
                        // Int.MAX_VALUE is treated as no reading, so the dbm key is left out
                        // instead of carrying that number.
                        if (dbm != null && dbm != Int.MAX_VALUE) {
                            sim.put("dbm", dbm)
                        }
                    }
                    sims.put(sim)
                }
                result_map.put("sims", sims)
                result.success(result_map.toString())
            }
            "requestPhonePermission" -> {
                // The READ_PHONE_STATE request, with code 1002, is only made on devices with the
                // telephony feature. The answer is true either way.
                if (activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    PermissionUtils.request(activity, arrayOf(android.Manifest.permission.READ_PHONE_STATE), 1002)
                }
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * The branches share one reply shape. Success gives a one-element list and failure gives
     * [code, message, details]. The casts of message and its elements sit outside each try, so a
     * malformed message throws out of this method instead of becoming an error list.
     */
    override fun onMessage(message: Any?, reply: ChannelCall) {
        when (kind) {
            12 -> {
                val registrar = owner as PigeonProxyRegistrar
                val args = message as List<*>
                // Element 0 must be a Long instance identifier. Any other type throws
                // ClassCastException before execute runs.
                val instanceIdentifier = args[0] as Long
                val wrapped: List<Any?> = try {
                    (registrar.api.target as PigeonApiDelegate).execute(instanceIdentifier, PigeonCallback(registrar))
                    // A call that returns normally replies with a single null. That is the
                    // one-element shape onReply treats as success.
                    listOf(null)
                } catch (throwable: Throwable) {
                    if (throwable is PigeonError) {
                        // A PigeonError keeps its own code, message and details. Any other
                        // Throwable is reported by class simple name and toString, with the cause
                        // and stack trace put together in the details slot.
                        listOf(throwable.code, throwable.message, throwable.details)
                    } else {
                        listOf(
                            throwable.javaClass.simpleName,
                            throwable.toString(),
                            "Cause: " + throwable.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(throwable)
                        )
                    }
                }
                reply.reply(wrapped)
            }
            17 -> {
                val registrar = owner as PigeonProxyRegistrar
                val args = message as List<*>
                val instanceIdentifier = args[0] as Long
                // This kind also expects element 1 to be a String. It is passed into
                // PigeonSetCallback with the registrar.
                val sourceApi = args[1] as String
                val wrapped: List<Any?> = try {
                    (registrar.api.target as PigeonApiDelegate).execute(instanceIdentifier, PigeonSetCallback(sourceApi, registrar))
                    listOf(null)
                } catch (throwable: Throwable) {
                    if (throwable is PigeonError) {
                        listOf(throwable.code, throwable.message, throwable.details)
                    } else {
                        listOf(
                            throwable.javaClass.simpleName,
                            throwable.toString(),
                            "Cause: " + throwable.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(throwable)
                        )
                    }
                }
                reply.reply(wrapped)
            }
            else -> {
                val args = message as List<*>
                // Element 0 must be an SslError and element 1 an SslErrorType. Here no registrar
                // or delegate is used, and the answer comes straight from SslError.hasError.
                val pigeon_instanceArg = args[0] as SslError
                val errorArg = args[1] as SslErrorType
                val wrapped: List<Any?> = try {
                    // SslErrorType ordinal to the matching SslError.SSL_* value
                    val nativeError = when (errorArg.ordinal) {
                        // Traced: ordinal 0 asks hasError(4) and ordinal 4 asks hasError(0). Any
                        // ordinal above 6 asks hasError(-1).
                        0 -> SslError.SSL_DATE_INVALID
                        1 -> SslError.SSL_EXPIRED
                        2 -> SslError.SSL_IDMISMATCH
                        3 -> SslError.SSL_INVALID
                        4 -> SslError.SSL_NOTYETVALID
                        5 -> SslError.SSL_UNTRUSTED
                        6 -> {
                            // Ordinal 6 has no native counterpart, so it throws. The catch below
                            // turns this into an IllegalArgumentException error list instead of
                            // letting it escape.
                            throw IllegalArgumentException("${errorArg} doesn't represent a native value.")
                        }
                        else -> -1
                    }
                    listOf(pigeon_instanceArg.hasError(nativeError))
                } catch (throwable: Throwable) {
                    if (throwable is PigeonError) {
                        listOf(throwable.code, throwable.message, throwable.details)
                    } else {
                        listOf(
                            throwable.javaClass.simpleName,
                            throwable.toString(),
                            "Cause: " + throwable.cause + ", Stacktrace: " + android.util.Log.getStackTraceString(throwable)
                        )
                    }
                }
                reply.reply(wrapped)
            }
        }
    }

    /**
     * Replies come back as lists. A list longer than one element is read as [code, message,
     * details] and becomes a PigeonError. A list of one or zero elements is success and does
     * nothing. Anything that is not a list, including null, is reported as a channel-error for the
     * channel named in that branch.
     */
    override fun onReply(message: Any?) {
        when (kind) {
            3 -> {
                // Here owner is another FlutterChannelHandler, and the KeyEventReplyHandler is
                // that handler's own owner.
                val channel = owner as FlutterChannelHandler
                // handled stays false for a null message and for JSON without a Boolean "handled"
                // field. The handler is therefore always called, once, even when unpacking fails.
                var handled = false
                if (message != null) {
                    try {
                        handled = (message as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        android.util.Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                val handler = channel.owner as KeyEventReplyHandler
                handler.handle(handled)
            }
            5 -> {
                // The identifier is read before the message is checked, so it is available for
                // both log lines below.
                val dartInstanceIdentifier = (owner as InstanceManagerHost).identifier
                if (message is List<*>) {
                    if (message.size > 1) {
                        // Destructuring reads elements 0 to 2, so an error reply must carry three
                        // entries. code and errorMessage must be Strings, while details may be
                        // null.
                        val (code, errorMessage, details) = message
                        PigeonErrorSender.send(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ))
                        // The error is both forwarded through PigeonErrorSender and logged, and
                        // both carry the identifier of the instance whose strong reference was
                        // being removed.
                        android.util.Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: " + dartInstanceIdentifier
                        )
                    }
                } else {
                    PigeonErrorSender.send(PigeonError(
                        "channel-error",
                        "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference'.",
                        ""
                    ))
                    android.util.Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: " + dartInstanceIdentifier
                    )
                }
            }
            6 -> {
                // From here on, each numbered branch has the same shape and differs only in the
                // type-name string and the channel name in its message. Errors and non-list
                // replies go to PigeonErrorReporter.report with that type name and the delegate.
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "AndroidMessage", api)
                    }
                } else {
                    // The channel name string and the type label passed alongside it must stay in
                    // step with each other when a branch is added or renamed.
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.AndroidMessage.pigeon_newInstance'.", "", "AndroidMessage", api)
                }
            }
            7 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "Certificate", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.Certificate.pigeon_newInstance'.", "", "Certificate", api)
                }
            }
            8 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "ClientCertRequest", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ClientCertRequest.pigeon_newInstance'.", "", "ClientCertRequest", api)
                }
            }
            9 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "ConsoleMessage", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.ConsoleMessage.pigeon_newInstance'.", "", "ConsoleMessage", api)
                }
            }
            10 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "CookieManager", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CookieManager.pigeon_newInstance'.", "", "CookieManager", api)
                }
            }
            11 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "CustomViewCallback", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.CustomViewCallback.pigeon_newInstance'.", "", "CustomViewCallback", api)
                }
            }
            13 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "FileChooserParams", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FileChooserParams.pigeon_newInstance'.", "", "FileChooserParams", api)
                }
            }
            14 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "FlutterAssetManager", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.FlutterAssetManager.pigeon_newInstance'.", "", "FlutterAssetManager", api)
                }
            }
            15 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "GeolocationPermissionsCallback", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.GeolocationPermissionsCallback.pigeon_newInstance'.", "", "GeolocationPermissionsCallback", api)
                }
            }
            16 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "HttpAuthHandler", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.HttpAuthHandler.pigeon_newInstance'.", "", "HttpAuthHandler", api)
                }
            }
            18 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "PermissionRequest", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PermissionRequest.pigeon_newInstance'.", "", "PermissionRequest", api)
                }
            }
            19 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "PrivateKey", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.PrivateKey.pigeon_newInstance'.", "", "PrivateKey", api)
                }
            }
            20 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "SslCertificate", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.SslCertificate.pigeon_newInstance'.", "", "SslCertificate", api)
                }
            }
            21 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "SslCertificateDName", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.SslCertificateDName.pigeon_newInstance'.", "", "SslCertificateDName", api)
                }
            }
            22 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "SslError", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.SslError.pigeon_newInstance'.", "", "SslError", api)
                }
            }
            24 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "SslErrorHandler", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.SslErrorHandler.pigeon_newInstance'.", "", "SslErrorHandler", api)
                }
            }
            25 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "View", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.View.pigeon_newInstance'.", "", "View", api)
                }
            }
            26 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "WebResourceError", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebResourceError.pigeon_newInstance'.", "", "WebResourceError", api)
                }
            }
            27 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "WebResourceRequest", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebResourceRequest.pigeon_newInstance'.", "", "WebResourceRequest", api)
                }
            }
            28 -> {
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "WebResourceResponse", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebResourceResponse.pigeon_newInstance'.", "", "WebResourceResponse", api)
                }
            }
            else -> {
                // Any kind not matched above ends here and is labelled WebSettings.
                val api = (owner as PigeonHostApi).delegate
                if (message is List<*>) {
                    if (message.size > 1) {
                        val (code, errorMessage, details) = message
                        PigeonErrorReporter.report(PigeonError(
                            code as String,
                            errorMessage as String,
                            details as String?
                        ), "WebSettings", api)
                    }
                } else {
                    PigeonErrorReporter.report("channel-error", "Unable to establish connection on channel: 'dev.flutter.pigeon.webview_flutter_android.WebSettings.pigeon_newInstance'.", "", "WebSettings", api)
                }
            }
        }
    }

    /**
     * The owner must be a DeferredSource, which is held through its DeferredHolder type. A
     * DeferredListener built from r and the owner is wrapped in a DeferredCallback and registered
     * with addCallback. The returned value is a fixed string, not a future.
     */
    override fun asListenableFuture(r: DeferredResult): Any? {
        val source: DeferredHolder = owner as DeferredSource
        val listener = DeferredListener(1, r, source)
        source.addCallback(true, DeferredCallback(1, listener))
        return "Deferred.asListenableFuture"
    }
}

package com.velvovik.internal.services

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.os.Build
import android.telephony.TelephonyManager
import org.json.JSONArray
import org.json.JSONObject
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface

/**
 * App and device info for the bid requests and the backend: names, version, IDs, device type,
 * carrier, addresses and the lists the configuration blocks.
 */
internal class AppInfo {

    /** Package name of the app. */
    var id: String? = null
        private set

    /** Label of the app. */
    var appName: String? = null
        private set

    val name: String? get() = appName

    /** Version name of the app, "" when unknown. */
    var version: String = ""
        private set

    val appVersion: String? get() = version.ifEmpty { null }

    /** Publisher of the app as the configuration names it. */
    var publisherId: String? = null
    var publisherName: String? = null

    /** Store URL and IAB categories of the app, from the configuration. */
    var storeUrl: String? = null
    var categories: List<String>? = null

    /** Lists blocked by the configuration (OpenRTB bcat, badv, bapp). */
    var blockedCategories: List<String>? = null
    var blockedAdvertisers: List<String>? = null
    var blockedApps: List<String>? = null

    /** The app ID of the backend, from the configuration. */
    var appId: String? = null

    /** The user ID the app set in the targeting options. */
    val userId: String?
        get() = com.cleversolutions.ads.android.CAS.targetingOptions.userID

    /** Advertising ID and app set ID, when the app hands them in. */
    var advertisingId: String? = null
    var appSetId: String? = null
    var appSetIdScope: Int = 0

    /** A random ID of this installation, kept in the preferences. */
    var installId: String? = null
        private set

    /** Device ID: the advertising ID when known, otherwise the installation ID. */
    val deviceId: String?
        get() = advertisingId ?: installId

    /** Tracking authorization: 3 authorized (not limited), 0 unknown. */
    var attStatus: Int = 3

    /** OpenRTB device type: 4 phone, 5 tablet. */
    var deviceType: Int = 4
        private set

    /** Name of the mobile carrier, "--" when unknown. */
    var carrier: String = "--"
        private set

    /** Mobile country and network code as "mcc-mnc". */
    var mccmnc: String? = null
        private set

    /** Browser user agent of the device. */
    var userAgent: String = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
        private set

    /** Served over https only: 1. */
    val isSecure: Int = 1

    /** Time of the first install of the app, in ms. */
    var firstInstallTime: Long = 0L
        private set

    val ip: String? get() = findAddress(false)
    val ipv6: String? get() = findAddress(true)

    /** The IPv4 address of the device, or its IPv6 one when it has no IPv4 address. */
    val ipFallback: String? get() = ip ?: ipv6

    /** Reads what the app and the device tell. */
    fun load(context: Application) {
        id = context.packageName
        try {
            val pm = context.packageManager
            val info = pm.getPackageInfo(context.packageName, 0)
            // A null versionName is kept as "", and appVersion turns that back into null.
            version = info.versionName ?: ""
            firstInstallTime = info.firstInstallTime
            val appInfo: ApplicationInfo = context.applicationInfo
            appName = pm.getApplicationLabel(appInfo).toString()
        } catch (e: Throwable) {
            // On failure only the label falls back. Version and install time keep their earlier
            // values.
            appName = context.packageName
        }
        // Large and xlarge screen layouts count as tablet (5), smaller ones as phone (4).
        deviceType = if ((context.resources.configuration.screenLayout
                and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) 5 else 4
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            tm?.networkOperatorName?.takeIf { it.isNotEmpty() }?.let { carrier = it }
            // The operator code is the three-digit MCC followed by the MNC: "310260" gives
            // "310-260". The length check keeps substring in range.
            tm?.networkOperator?.takeIf { it.length > 3 }?.let {
                mccmnc = it.substring(0, 3) + "-" + it.substring(3)
            }
        } catch (e: Throwable) {
            // The carrier stays unknown.
        }
        // A non-empty http.agent property replaces the built default.
        System.getProperty("http.agent")?.takeIf { it.isNotEmpty() }?.let { userAgent = it }
        val prefs = context.getSharedPreferences("com.velvovik.services", Context.MODE_PRIVATE)
        // Created once and stored, so later sessions read the same ID back. The apply call writes
        // to disk asynchronously.
        installId = prefs.getString("install_id", null) ?: Services.newInstallId().also {
            prefs.edit().putString("install_id", it).apply()
        }
    }

    /** Applies the "app" object of the configuration. */
    fun configure(app: JSONObject?) {
        app ?: return
        // Empty strings keep the earlier values.
        app.optString("appId").takeIf { it.isNotEmpty() }?.let { appId = it }
        app.optString("publisherId").takeIf { it.isNotEmpty() }?.let { publisherId = it }
        app.optString("publisherName").takeIf { it.isNotEmpty() }?.let { publisherName = it }
        app.optString("storeUrl").takeIf { it.isNotEmpty() }?.let { storeUrl = it }
        // A missing array keeps the earlier list. A present empty array replaces it with an empty
        // list.
        categories = app.optJSONArray("cat")?.toStrings() ?: categories
        blockedCategories = app.optJSONArray("bcat")?.toStrings() ?: blockedCategories
        blockedAdvertisers = app.optJSONArray("badv")?.toStrings() ?: blockedAdvertisers
        blockedApps = app.optJSONArray("bapp")?.toStrings() ?: blockedApps
    }

    /**
     * optString converts entries that are not strings, and null entries become "".
     */
    private fun JSONArray.toStrings(): List<String> = (0 until length()).map { optString(it) }

    private fun findAddress(v6: Boolean): String? {
        return try {
            // Enumerated on every read of ip or ipv6. Only interfaces that are up and not loopback
            // count, and the first match in enumeration order wins.
            NetworkInterface.getNetworkInterfaces()?.toList()?.asSequence()
                ?.filter { it.isUp && !it.isLoopback }
                ?.flatMap { it.inetAddresses.toList().asSequence() }
                ?.firstOrNull { if (v6) it is Inet6Address && !it.isLinkLocalAddress else it is Inet4Address }
                ?.hostAddress?.substringBefore('%')
        } catch (e: Throwable) {
            // Any failure, such as a denied or missing interface list, gives null.
            null
        }
    }
}

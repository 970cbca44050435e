package com.velvovik.internal.bidding

import android.os.Build
import android.util.Log
import com.velvovik.internal.JsonWriter
import com.velvovik.internal.InternalLog
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.mediation.NetworkMediationInfo
import com.velvovik.internal.services.Services
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.TargetingOptions
import com.cleversolutions.ads.android.CAS
import java.util.Calendar
import java.util.Locale
import okhttp3.Request
import org.json.JSONException

/**
 * Abstract OpenRTB request class responsible for constructing and writing
 * the request according to the OpenRTB 2.x protocol.
 *
 * @param data The network mediation information.
 * @param request The ad content request.
 * @param endpoint The endpoint URL for the bid request.
 * @param openRtbVersion The minor version of the OpenRTB 2.x protocol.
 */
internal abstract class OpenRtbRequest(
    data: NetworkMediationInfo,
    request: AdContentRequest,
    endpoint: String,
    @JvmField val openRtbVersion: Int
) : BidRequest(data, request, endpoint) {

    companion object {
        /**
         * Determines whether the current screen orientation is portrait.
         *
         * @return `true` if the screen is in portrait mode; `false` otherwise.
         */
        @JvmStatic
        internal fun isScreenPortrait(): Boolean {
            // A square screen counts as not portrait.
            val size = Services.appContext.application.resources.displayMetrics
            return size.widthPixels < size.heightPixels
        }

        /**
         * Writes a default screen width and height to the provided [JsonWriter].
         * Dimensions depend on the device type and orientation.
         *
         * @param portrait Specifies whether to use portrait dimensions.
         * @param body The [JsonWriter] to which the screen size will be added.
         */
        @JvmStatic
        internal fun putScreenSize(portrait: Boolean, body: JsonWriter) {
            // Device types 1 and 4 get 320x480 and all others get 768x1024. Portrait puts the
            // short side in "w", so a tablet in landscape gives w=1024, h=768.
            val device = Services.appInfo.deviceType
            val shortSide: Int
            val longSide: Int
            // Device types 1 and 4 use phone dimensions
            if (device == 1 || device == 4) {
                shortSide = 320
                longSide = 480
            } else {
                shortSide = 768
                longSide = 1024
            }

            if (portrait) {
                BiddingUtils.putPairs(body, "w", shortSide, "h", longSide)
            } else {
                BiddingUtils.putPairs(body, "w", longSide, "h", shortSide)
            }
        }
    }

    /**
     * Checks if the advertising ID (IDFA or similar) is available.
     *
     * @return `true` if IDFA is available; `false` otherwise.
     */
    open fun isAdIdAvailable(): Boolean {
        // Any consent status other than 1 counts as available. This gates both the device-ID
        // fallback in writeUser and the "ifa" device field.
        return Services.consentInfo.consentStatus != 1
    }

    /**
     * Writes the impression object for the bid request.
     *
     * @param imp The [JsonWriter] used to write JSON data for the impression.
     * @throws JSONException If there is an error during JSON construction.
     */
    @Throws(JSONException::class)
    open fun writeImpression(imp: JsonWriter) {
        auctionId?.let {
            imp.name("id")
            imp.value(it)
        }
        unitId?.let {
            imp.name("tagid")
            imp.value(it)
        }

        imp.name("bidfloor")
        imp.value(getBidFloor())
        imp.name("bidfloorcur")
        imp.value("USD")

        // "exp" is in seconds: 14400 / 3600 = 4 hours.
        BiddingUtils.putPairs(imp,
            "secure", Services.appInfo.isSecure,
            "exp", 14400 // 4 hours
        )

        val isRewarded = request.format == AdFormat.REWARDED
        imp.name("rwdd")
        imp.value(if (isRewarded) 1 else 0)

        // Ad view formats must pass a MediationBannerAdRequest and native must pass a
        // MediationNativeAdRequest, or the cast throws. Every other format, rewarded included,
        // goes through writeVideoImpression, which writes "instl" 1.
        if (request.format.isAdView) {
            imp.name("instl")
            imp.value(0)

            imp.name("banner")
            // Every open(3, "{") here is paired with close("}", 3, 5), and every open(1, "[") with
            // close("]", 1, 2). Keep these pairs matched when adding fields.
            imp.open(3, "{")
            writeBannerSize(request as MediationBannerAdRequest, imp)
            imp.close("}", 3, 5)
        } else if (request.format == AdFormat.NATIVE) {
            imp.name("instl")
            imp.value(0)
            writeNativeImpression(request as MediationNativeAdRequest, imp)
        } else {
            writeVideoImpression(imp)
        }
    }

    /**
     * Writes video impression data to the JSON object.
     *
     * @param imp The [JsonWriter] used to write video impression data.
     * @throws JSONException If there is an error during JSON construction.
     */
    @Throws(JSONException::class)
    open fun writeVideoImpression(imp: JsonWriter) {
        imp.name("instl")
        imp.value(1)

        imp.name("video")
        imp.open(3, "{")

        val mimes = arrayOf("video/mp4", "video/3gpp")

        imp.name("mimes")
        imp.open(1, "[")
        for (mime in mimes) {
            imp.value(mime)
        }
        imp.close("]", 1, 2)

        BiddingUtils.putPairs(imp,
            "pos", 7, // Fullscreen
            "placement", 5, // Interstitial
        )

        // Video duration settings
        BiddingUtils.putPairs(imp,
            "minduration", 5,
            "maxduration", 61
        )

        imp.name("linearity")
        imp.value(1) // 1: Linear, 2: Non-linear

        // This reads consentStatus directly instead of calling isAdIdAvailable, so overriding that
        // method does not change skip behaviour. Rewarded video is sent as non-skippable only when
        // the status is not 1. In every other case "skip" is 1 with "skipafter" 5 seconds.
        if (request.format == AdFormat.REWARDED && Services.consentInfo.consentStatus != 1) {
            imp.name("skip")
            imp.value(0) // Rewarded videos required full watch by default
        } else {
            // Allow skipping after 5 seconds
            BiddingUtils.putPairs(imp, "skip", 1, "skipafter", 5)
        }

        imp.close("}", 3, 5)
    }

    /**
     * Writes optional fields inside the "regs" section of the OpenRTB request.
     *
     * @param regsExt The [JsonWriter] for the "regs.ext" object.
     */
    open fun writeRegsExtension(regsExt: JsonWriter) = Unit

    /**
     * Writes blocked lists (bcat, badv, bapp) to the JSON object.
     *
     * @param body The [JsonWriter] used to write blocked lists.
     */
    open fun writeBlockedLists(body: JsonWriter) {
        // Each list is written only when non-null. A non-null empty list still produces an empty
        // array.
        Services.appInfo.blockedCategories?.let { categories ->
            body.name("bcat")
            body.open(1, "[")
            for (category in categories) {
                body.value(category)
            }
            body.close("]", 1, 2)
        }
        Services.appInfo.blockedAdvertisers?.let { advertisers ->
            body.name("badv")
            body.open(1, "[")
            for (advertiser in advertisers) {
                body.value(advertiser)
            }
            body.close("]", 1, 2)
        }
        Services.appInfo.blockedApps?.let { apps ->
            body.name("bapp")
            body.open(1, "[")
            for (app in apps) {
                body.value(app)
            }
            body.close("]", 1, 2)
        }
    }

    /**
     * Writes user-related data such as user ID, geolocation, gender, and age.
     *
     * @param user The [JsonWriter] used to write the "user" object.
     * @throws JSONException If there is an error during JSON construction.
     */
    @Throws(JSONException::class)
    open fun writeUser(user: JsonWriter) {
        val options = CAS.targetingOptions
        // The first non-null value wins: the targeting user ID, then the advertising ID, then the
        // app set ID, then the device ID (only while isAdIdAvailable), then the default ID. If all
        // are null, "id" is omitted.
        val userId = options.userID ?: Services.appInfo.advertisingId
            ?: Services.appInfo.appSetId
            ?: (if (isAdIdAvailable()) Services.appInfo.deviceId else null)
            ?: Services.defaultUserId

        userId?.let {
            user.name("id")
            user.value(it)
        }

        // "geo" is always opened and closed, so it stays an empty object if writeGeo adds nothing.
        user.name("geo")
        user.open(3, "{")
        Services.geoInfo.writeGeo(user)
        user.close("}", 3, 5)

        if (options.gender == TargetingOptions.GENDER_MALE) {
            user.name("gender")
            user.value("M")
        } else if (options.gender == TargetingOptions.GENDER_FEMALE) {
            user.name("gender")
            user.value("F")
        }
        // Year of birth is the current calendar year minus the age, so age 30 gives the current
        // year minus 30. An age of 0 or less skips the field. A failure is logged instead of
        // aborting the whole bid body.
        if (options.age > 0) {
            try {
                val year = Calendar.getInstance().get(Calendar.YEAR) - options.age
                user.name("yob")
                user.value(year)
            } catch (t: Throwable) {
                InternalLog.log(
                    this,
                    Log.ERROR,
                    ": Calculate User year of birth failed " + Log.getStackTraceString(t)
                )
            }
        }
    }

    /**
     * Creates the full JSON body for the OpenRTB bid request based on the provided data.
     *
     * @return A JSON string representing the bid request body.
     * @throws JSONException If there is an error during JSON construction.
     */
    @Throws(JSONException::class)
    final override fun createBidBody(): String {
        // This method is final. Subclasses customize it only through the write hooks, which all
        // write into this single writer at its current nesting level. Each hook must therefore
        // close whatever it opens, or the sections that follow end up nested wrongly.
        val root = JsonWriter()
        root.open(3, "{")

        root.name("id").value(auctionId)
        root.name("at").value(1) // Auction Type: 1 - first price, 2 - second price
        // Bidders get 4000 ms to respond.
        root.name("tmax").value(4000) // maximum amount of time in milliseconds to submit a bid

        // Currency Codes (ISO-4217)
        root.name("cur").open(1, "[").value("USD").close("]", 1, 2)

        // Request is in test mode
        if (Services.isTestMode()) {
            root.name("test").value(1)
        }

        // Imp object
        root.name("imp")
        root.open(1, "[")
        root.open(3, "{")
        // The impression is the single object in the "imp" array. writeImpression writes its
        // fields straight into that object.
        writeImpression(root)
        root.close("}", 3, 5)
        root.close("]", 1, 2)

        // App object
        root.name("app")
        root.open(3, "{")
        writeApp(root)
        root.close("}", 3, 5)

        // User object
        root.name("user")
        root.open(3, "{")
        writeUser(root)
        root.close("}", 3, 5)

        // Regs object
        root.name("regs").open(3, "{")

        val consent = Services.consentInfo

        // "coppa" is omitted entirely when COPPA applicability is unknown (null).
        consent.isAppliesCOPPA?.let {
            // COPPA is applied (1 = Yes, 0 = No)
            val coppa = if (it) 1 else 0
            root.name("coppa").value(coppa)
        }

        // "gdpr" is always written, as 1 or 0, both here and again in regs.ext. "us_privacy" is
        // likewise duplicated in regs.ext.
        val gdprApplies = if (consent.isAppliesGDPR) 1 else 0
        root.name("gdpr").value(gdprApplies)

        val consentPrefs = Services.consentPrefs
        val gpp = consentPrefs.gppString
        // "gpp_sid" is written only alongside a GPP string, and only when the section list is
        // non-empty.
        if (gpp != null) {
            root.name("gpp").value(gpp)

            consentPrefs.gppSectionIds?.let {
                if (it.isNotEmpty()) {
                    root.name("gpp_sid")
                    root.open(1, "[")
                    for (value in it) {
                        root.value(value)
                    }
                    root.close("]", 1, 2)
                }
            }
        }

        // The US privacy string is sent only when CCPA applies, even if a string is stored.
        val usPrivacyString = if (consent.isAppliesCCPA) consent.usPrivacyString else null
        if (usPrivacyString != null) {
            root.name("us_privacy").value(usPrivacyString)
        }

        // Regs.ext object
        root.name("ext")
        root.open(3, "{")
        root.name("gdpr").value(gdprApplies)
        if (usPrivacyString != null) {
            root.name("us_privacy").value(usPrivacyString)
        }
        // Extra regs.ext fields from subclasses come after the standard ones. By default nothing
        // is added.
        writeRegsExtension(root)
        root.close("}", 3, 5)

        // Close regs object
        root.close("}", 3, 5)

        // Device object
        root.name("device").open(3, "{")

        // Device.geo Object
        root.name("geo").open(3, "{")
        Services.geoInfo.writeGeo(root)
        root.close("}", 3, 5)

        root.name("ua").value(Services.appInfo.userAgent) // Browser user-agent string

        // Standard "Do Not Track" flag as set in the device settings
        root.name("dnt").value(0) // 0: Tracking allowed, 1: Tracking not allowed
        // Limit Ad Tracking signal commercially endorsed (e.g., iOS, Android)
        root.name("lmt").value(if (Services.appInfo.attStatus == 3
            ) 0 else 1
        ) // 0: Tracking allowed, 1: Tracking not allowed

        // JavaScript is supported in the ad view
        root.name("js").value(1)

        // IP address (IPv4)
        Services.appInfo.ip?.let {
            root.name("ip").value(it)
        }

        // IP address (IPv6)
        Services.appInfo.ipv6?.let {
            root.name("ipv6").value(it)
        }

        // Advertising ID (Google Play Services ID for Android)
        if (isAdIdAvailable()) {
            Services.appInfo.advertisingId?.let {
                root.name("ifa").value(it)
            }
        }

        // Type of device: Phone, Tablet, Connected TV, etc.
        root.name("devicetype").value(Services.appInfo.deviceType)

        // Device manufacturer
        root.name("make").value(Build.MANUFACTURER) // e.g. [Samsung]
        // Device model
        root.name("model").value(Build.MODEL) // e.g. [Galaxy S10]

        // Operating system
        root.name("os").value("Android")
        // Operating system version
        root.name("osv").value(Build.VERSION.RELEASE) // [10]

        // Language in ISO-639-1-alpha-2 format
        root.name("language").value(Locale.getDefault().language)

        // Carrier or ISP
        root.name("carrier").value(Services.appInfo.carrier)

        // Mobile carrier as MCC-MNC
        Services.appInfo.mccmnc?.let {
            root.name("mccmnc").value(it)
        }

        root.name("connectiontype").value(Services.connectivity.connectionType())

        root.name("hwv").value(Build.DEVICE)

        // These are the real pixel dimensions in the current orientation, unlike the fixed
        // defaults in putScreenSize.
        val displayMetrics = Services.appContext.application.resources.displayMetrics
        root.name("w").value(displayMetrics.widthPixels)
        root.name("h").value(displayMetrics.heightPixels)

        // Screen pixel ratio
        root.name("pxratio").value(displayMetrics.density)
        // Screen pixel per inch
        root.name("ppi").value(displayMetrics.densityDpi)

        // Device.ext object
        root.name("ext").open(3, "{")
        // The app set ID fills both "ifv" and "appsetid". Without it, device.ext is written as an
        // empty object.
        Services.appInfo.appSetId?.let { appSetId ->
            root.name("ifv").value(appSetId)
            root.name("appsetid").value(appSetId)
            root.name("appsetidscope").value(Services.appInfo.appSetIdScope)
        }
        root.close("}", 3, 5)

        // Device object
        root.close("}", 3, 5)

        // Blocked lists sit at the root level, after the device object and before the root is
        // closed.
        writeBlockedLists(root)

        // Close root
        root.close("}", 3, 5)

        // The string is complete JSON only if every open above has been matched by a close.
        return root.builder.toString()
    }

    /**
     * Creates and returns a [Request.Builder] for a new bid request.
     *
     * Adds the "X-OpenRTB-Version" header to specify the OpenRTB protocol version.
     *
     * @param url The URL for the bid request.
     * @return A [Request.Builder] for creating the HTTP request.
     */
    override fun newRequestBuilder(url: String): Request.Builder {
        // The header value is "2." plus the minor version, so an openRtbVersion of 5 sends "2.5".
        return super.newRequestBuilder(url)
            .addHeader("X-OpenRTB-Version", "2.$openRtbVersion")
    }

    /**
     * Writes application-specific data (bundle, store URL, name, version, keywords and categories) to the JSON object.
     *
     * @param app The [JsonWriter] used to write the "app" object.
     */
    open fun writeApp(app: JsonWriter) {
        val packageName = Services.appContext.application.applicationContext.packageName
        app.name("bundle").value(packageName)

        Services.appInfo.storeUrl?.let {
            app.name("storeurl").value(it)
        }

        app.name("privacypolicy").value(1) // 1: Yes, 0: No

        Services.appInfo.appName?.let {
            app.name("name").value(it)
        }

        app.name("ver").value(Services.appInfo.version)

        CAS.targetingOptions.keywords?.let {
            // joinToString uses ", " as its separator, so ["a", "b"] becomes "a, b".
            app.name("keywords").value(it.joinToString())
        }

        Services.appInfo.categories?.let {
            app.name("cat")
            app.open(1, "[")
            for (category in it) {
                app.value(category)
            }
            app.close("]", 1, 2)
        }
    }

    /**
     * Writes the banner size details to the JSON object.
     *
     * @param request The [MediationBannerAdRequest] containing the banner size information.
     * @param banner The [JsonWriter] used to write the banner size details.
     * @throws JSONException If there is an error during JSON construction.
     */
    @Throws(JSONException::class)
    open fun writeBannerSize(request: MediationBannerAdRequest, banner: JsonWriter) {
        // Size IDs 0, 1 and 2 map to the fixed 320x50, 728x90 and 300x250. Any other ID takes its
        // width and height from request.adSize.
        when (request.adSizeId) {
            0 -> BiddingUtils.putPairs(banner, "w", 320, "h", 50) // Banner
            1 -> BiddingUtils.putPairs(banner, "w", 728, "h", 90) // Leaderboard
            2 -> BiddingUtils.putPairs(banner, "w", 300, "h", 250) // Medium rectangle
            else -> {
                banner.name("w").value(request.adSize.width)
                banner.name("h").value(request.adSize.height)
            }
        }
    }

    /**
     * Writes native ad impression data to the JSON object based on the provided
     * [MediationNativeAdRequest]. This method creates a basic native ad request object
     * with default assets, including title, image, and data descriptions.
     *
     * @param request The [MediationNativeAdRequest] containing the native ad impression details.
     * @param imp The [JsonWriter] used to write native ad impression data.
     */
    open fun writeNativeImpression(request: MediationNativeAdRequest, imp: JsonWriter) {
        // Define a basic native ad request object with default assets
        imp.name("native")
        imp.open(3, "{")
        // The native request is embedded as a JSON string value rather than as a nested object, so
        // the writer escapes it as text. Its inner "ver" must stay equal to the "ver" written
        // after it.
        imp.name("request").value("""{"native":{"ver":"1.2","context":1,"privacy":1,"eventtrackers":[{"event":1,"methods":[1,2]}],"assets":[{"id":1,"title":{"len":140}},{"id":2,"img":{"type":1,"hmin":50,"wmin":50}},{"id":3,"img":{"type":3,"hmin":200,"wmin":200}},{"id":4,"data":{"type":1,"len":25}},{"id":5,"data":{"type":2,"len":140}},{"id":6,"data":{"type":3}},{"id":7,"data":{"type":4}},{"id":8,"data":{"type":6}},{"id":9,"data":{"type":11,"len":25}},{"id":10,"data":{"type":12,"len":25}},{"id":11,"video":{"mimes":["video\/mp4"],"minduration":0,"maxduration":60,"protocols":[2,3]}}]}}""")
        imp.name("ver").value("1.2")
        imp.close("}", 3, 5)
    }
}

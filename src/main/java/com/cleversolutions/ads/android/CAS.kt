package com.cleversolutions.ads.android

import android.app.Activity
import android.content.Context
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.TargetingOptions
import com.velvovik.internal.mediation.CASManagerBuilder
import com.velvovik.mediation.ContextService

/**
 * The library's start: [buildManager] makes a builder of the manager for one app ID; [settings]
 * and [targetingOptions] apply to every manager.
 */
object CAS {

    /**
     * The value getSDKVersion returns.
     */
    private const val SDK_VERSION = "1.0.0"

    /** The global ad settings. */
    @JvmField
    val settings = AdsSettings()

    /** The audience data for every ad request. */
    @JvmField
    val targetingOptions = TargetingOptions()

    /** The last manager built, or null before the first build. */
    @JvmStatic
    @Volatile
    var manager: MediationManager? = null

    /** A new builder of a manager. */
    @JvmStatic
    fun buildManager(): ManagerBuilder = CASManagerBuilder()

    /** The version of this library. */
    @JvmStatic
    fun getSDKVersion(): String = SDK_VERSION

    /**
     * Builds the manager of one app ID. The chain setters return the builder; [build] and each
     * [initialize] return the manager at once while its initialization goes on in the background.
     */
    interface ManagerBuilder {
        /** The app ID of the manager; the same as [withCasId]. */
        fun withManagerId(managerId: String): ManagerBuilder

        /**
         * Same as withManagerId.
         */
        fun withCasId(casId: String): ManagerBuilder

        /** The enabled ad types as a mask of [AdType.toFlag] bits. */
        fun withEnabledAdTypes(flags: Int): ManagerBuilder

        /**
         * Takes the kinds themselves rather than a mask; as a mask, Banner and Rewarded make 1 | 4
         * = 5.
         */
        fun withAdTypes(vararg adTypes: AdType): ManagerBuilder

        /** Test ads only; with no app ID the "demo" ID is used. */
        fun withTestAdMode(enabled: Boolean): ManagerBuilder

        /**
         * The app's own identifier of the user.
         */
        fun withUserID(userID: String): ManagerBuilder

        /** Hears the end of the initialization. */
        fun withCompletionListener(listener: InitializationListener): ManagerBuilder

        /**
         * The consent flow settings for this manager.
         */
        fun withConsentFlow(consentFlow: ConsentFlow): ManagerBuilder

        /**
         * One extra key and value for mediation; each call adds one pair.
         */
        fun withMediationExtras(key: String, value: String): ManagerBuilder

        /** The name and version of the app's framework, sent with requests. */
        fun withFramework(name: String, version: String): ManagerBuilder

        /**
         * Returns the manager at once, before initialization ends.
         */
        fun build(context: Context): MediationManager

        fun initialize(context: Activity): MediationManager

        fun initialize(context: Context): MediationManager

        /**
         * Takes the contexts from [contextService] instead of from the caller.
         */
        fun initialize(contextService: ContextService): MediationManager
    }
}

/*
 * Collects SDK settings through chained with* calls, each of which stores a value on the builder
 * and returns it, then turns them into a MediationManager when build or an initialize overload
 * runs. build picks the manager synchronously. Outside the main process, or with an empty id
 * outside test mode, it returns a SecondaryProcessManager. Otherwise it reuses the manager already
 * attached to the adapter for the id, or creates an AdManagerImpl, publishes it as CAS.manager and
 * returns it. The heavier setup in initializeManager is posted to CASHandler and reads the
 * builder's fields when that task runs.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log

import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.consent.ExceptionLogger
import com.velvovik.internal.main.CasManager
import com.velvovik.internal.services.Services
import com.velvovik.mediation.ContextService
import com.velvovik.sdk.CASUtilities
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

import java.util.ArrayList
import java.util.HashMap

internal class CASManagerBuilder : CAS.ManagerBuilder {

    private var testAdMode: Boolean = false
    /**
     * Empty means unset. build replaces it with "demo" in test mode and otherwise reports an
     * error.
     */
    private var casId = ""
    /**
     * Bitwise OR of AdType.toFlag values. It is only used when a new AdManagerImpl is created, not
     * when an existing adapter manager is reused.
     */
    private var adTypeFlags: Int = 0
    private var frameworkName: String? = null
    private var frameworkVersion: String? = null
    /**
     * Applied only if Services.consent already holds a flow after Services.initialize.
     */
    private var consentFlow: ConsentFlow? = null
    /**
     * Besides being registered on the adapter, this decides how an empty id fails: with no
     * listener build throws, with one it reports through the listener.
     */
    private var initializationListener: InitializationListener? = null

    /**
     * Copied into Services.mediationExtras. A repeated key keeps the last value passed.
     */
    private val mediationExtras = HashMap<String, String>()


    // MARK: Build Manager

    override fun initialize(context: Activity): MediationManager {
        return build(context)
    }

    override fun initialize(context: Context): MediationManager {
        return build(context)
    }

    override fun initialize(contextService: ContextService): MediationManager {
        // The activity is preferred when available; otherwise the application context is used.
        return build(contextService.activityOrNull ?: contextService.application)
    }


    override fun build(context: Context): MediationManager {
        // NOTE: The second process could be created by services such as Yandex App Metric.
        // The code in the Application.onCreate() method runs for each processes.
        // Make sure the third party libraries is initialized in the main process only.
        if (!CASUtilities.isMainProcess(context)) {
            Log.d("CAS.AI", "Second process initialized!\nThe second process could be " +
                    "created by services such as Yandex App Metric.\n" +
                    "The code in the Application.onCreate() method runs for each processes.\n" +
                    "Make sure the third party libraries is initialized in the main process only.")

            // On this path neither CAS.manager nor Services is set up, and the returned manager
            // carries whatever id was set, possibly empty.
            Services.initEnabled = false

            return SecondaryProcessManager(casId)
        }

        if (casId.isEmpty()) {
            if (testAdMode) {
                casId = "demo"
            } else {
                ErrorLogger.log(
                    null,
                    StringBuilder(": The CAS ID cannot be empty. You can use `CAS.buildManager()" +
                            ".withCasId(BuildConfig.APPLICATION_ID)` to set CAS ID for your application. "),
                    Services,
                    Log.ERROR
                )

                // Without a listener there is no other channel to report the failure, so build
                // throws.
                if (initializationListener == null) {
                    throw RuntimeException("The CAS ID cannot be empty. " +
                            "You can use `CAS.buildManager().withCasId(BuildConfig.APPLICATION_ID)` " +
                            "to set CAS ID for your application.")
                }

                // The listener is called synchronously, before build returns, and receives this
                // same invalid manager through `this`. CAS.manager is left untouched.
                return SecondaryProcessManager("Invalid").apply {
                    initializationListener?.onCASInitialized(
                        InitialConfiguration(
                            "Not registered ID",
                            this,
                            null,
                            false,
                            10
                        )
                    )
                }
            }
        }

        // Reusing the adapter's manager means building twice with one id returns the same
        // instance, and the second call's ad type flags are ignored.
        val adapter = CasManager.getAdapter(casId)
        val newManager = adapter?.manager
            ?: AdManagerImpl(adTypeFlags, casId)

        // Published before initialization runs, so callers can use CAS.manager right after build.
        CAS.manager = newManager

        CASHandler.post {
            initializeManager(newManager, context)
        }

        return newManager
    }

    private fun initializeManager(newManager: AdManagerImpl, context: Context) {
        // Merged into the shared map, so keys set by earlier builds stay unless overwritten here.
        if (mediationExtras.isNotEmpty()) {
            for ((key, value) in mediationExtras) {
                Services.mediationExtras[key] = value
            }
        }
        // For example, name "Name" with version "2.0" gives the tag "Name_2.0". The stored tag is
        // cut to at most 25 characters.
        frameworkName?.let {
            var name = it
            if (frameworkVersion != null) {
                name += "_$frameworkVersion"
            }
            Services.frameworkTag = name
            Services.frameworkTag = name.take(25)
        }
        // Runs after the extras and framework tag are stored, so they are already present when
        // Services initializes.
        Services.initialize(context)

        // A disabled flow removes the current consent flow entirely. An enabled flow copies its
        // dismiss listener, UI context and policy URL only when they are non-null, while
        // debugGeography and forceTesting are always overwritten.
        val currentConsent = Services.consent.consentFlow
        if (currentConsent != null) {
            val flow = consentFlow
            if (flow != null) {
                if (!flow.isEnabled) {
                    if (CAS.settings.debugMode) {
                        ExceptionLogger.log(
                            null,
                            StringBuilder(": Auto present disabled "),
                            Services.consent,
                            Log.DEBUG
                        )
                    }
                    Services.consent.consentFlow = null
                } else {
                    flow.dismissListener
                        ?.let { currentConsent.setDismissListener(it) }
                    flow.uiContext?.let { currentConsent.uiContext = it }
                    flow.privacyPolicyUrl?.let { currentConsent.privacyPolicyUrl = it }
                    currentConsent.debugGeography = flow.debugGeography
                    currentConsent.forceTesting = flow.forceTesting
                }
            }
        }

        // The "demo" id turns on test mode even when withTestAdMode was not called, including when
        // it was chosen explicitly with withCasId.
        val testMode = testAdMode || (newManager.casId == "demo")
        Services.applyTestMode(testMode)

        // Initialize Mediation Adapter
        val adapter = CasManager.getOrCreateAdapter(newManager.casId)
        adapter.manager = newManager
        initializationListener?.let {
            if (adapter.initializationListeners == null) {
                adapter.initializationListeners = ArrayList()
            }
            adapter.initializationListeners?.add(it)
        }

        // When the config returns no initializer, nothing is started here.
        val initializer = adapter.config.getInitializer(newManager.casId, null)
        initializer?.initialize()
    }

    // MARK: Chain Setups

    override fun withManagerId(managerId: String): CAS.ManagerBuilder {
        this.casId = managerId
        return this
    }

    override fun withCasId(casId: String): CAS.ManagerBuilder {
        this.casId = casId
        return this
    }

    override fun withEnabledAdTypes(flags: Int): CAS.ManagerBuilder {
        adTypeFlags = flags
        return this
    }

    /**
     * Flags are reset first, so this replaces any earlier withEnabledAdTypes value. No arguments
     * gives 0.
     */
    override fun withAdTypes(
        vararg adTypes: AdType
    ): CAS.ManagerBuilder {
        adTypeFlags = 0
        for (type in adTypes) {
            adTypeFlags = type.toFlag() or adTypeFlags
        }
        return this
    }

    override fun withTestAdMode(enabled: Boolean): CAS.ManagerBuilder {
        testAdMode = enabled
        return this
    }

    /**
     * Written to the global targeting options immediately, not at build time.
     */
    override fun withUserID(userID: String): CAS.ManagerBuilder {
        CAS.targetingOptions.userID = userID
        return this
    }

    override fun withCompletionListener(
        listener: InitializationListener
    ): CAS.ManagerBuilder {
        initializationListener = listener
        return this
    }

    override fun withConsentFlow(consentFlow: ConsentFlow): CAS.ManagerBuilder {
        this.consentFlow = consentFlow
        return this
    }

    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder {
        mediationExtras[key] = value
        return this
    }

    override fun withFramework(name: String, version: String): CAS.ManagerBuilder {
        frameworkName = name
        frameworkVersion = version
        return this
    }
}

/*
 * Robolectric tests of the consent flow that Services.consentFlowManager runs. Each ConsentFlow's
 * dismiss listener writes its end status into the status field, and endStatus polls that field and
 * resets it to -1, so one case can await several flows in turn. resetServices puts the shared
 * Services state back before each case, and closeActivity tears down any activity that
 * resumedActivity made. The cases press the dialogs' buttons, then read consentInfo and
 * consentPreferences to see what each answer stored.
 */
package com.velvovik.internal.consent

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.widget.Button
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.android.CAS
import com.velvovik.internal.content.screen.ScreenAd
import com.velvovik.internal.services.Services
import com.velvovik.sdk.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.Host

@RunWith(RobolectricTestRunner::class)
class ConsentFlowTest {
    /**
     * -1 means no flow has ended yet; endStatus waits for any other value.
     */
    private var status = -1
    private var controller: ActivityController<Activity>? = null

    /**
     * Every flow reports into this test's status field; the debug geography stays disabled unless
     * a case passes one, such as GEOGRAPHY_EEA.
     */
    private fun flow(geography: Int = ConsentFlow.GEOGRAPHY_DISABLED) = ConsentFlow().apply {
        debugGeography = geography
        setDismissListener { status = it }
    }

    private fun endStatus(): Int {
        assertTrue("the flow did not end", Host.await { status != -1 })
        // Returns the status and puts the field back to -1, so the next endStatus waits for a new
        // dismissal.
        return status.also { status = -1 }
    }

    private fun shownDialog(): Dialog {
        // Waits for ShadowDialog's latest dialog to be showing; with no dialog, or one that is
        // made but not shown, the wait continues.
        assertTrue("no dialog", Host.await { ShadowDialog.getLatestDialog()?.isShowing == true })
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Keeps the controller so that closeActivity can pause, stop and destroy the activity after
     * the case.
     */
    private fun resumedActivity(): Activity =
        Robolectric.buildActivity(Activity::class.java).setup().also { controller = it }.get()

    /**
     * Services is one object for the whole run and keeps the first test's application, whose
     * preferences Robolectric hands out anew each test: each case starts with no answer, flow,
     * activity or fullscreen ad, and the preference listener on today's preferences.
     */
    @Before
    fun resetServices() {
        Services.initialize(RuntimeEnvironment.getApplication())
        Services.preferences().edit().clear().commit()
        Services.preferences().registerOnSharedPreferenceChangeListener(Services.consentPreferences)
        // 0 is the state before any answer; the cases read 2 after accept and 1 after decline.
        Services.consentInfo.consentStatus = 0
        Services.activityTracker.lastActivity.reference = null
        ScreenAd.activeAd = null
        Services.consentFlowManager.apply {
            consentFlow = ConsentFlow()
            platform = null
            status = 0
        }
    }

    @After
    fun closeActivity() {
        // Null-safe calls, because cases that never built an activity leave controller null.
        controller?.pause()?.stop()?.destroy()
    }

    @Test
    fun autoPresentedDialogEndsWithTheAnswerAndRefusesASecondFlow() {
        Host.connect()
        val activity = resumedActivity()
        CAS.buildManager().withCasId("consent.simple")
            .withConsentFlow(flow(ConsentFlow.GEOGRAPHY_EEA)).build(activity)
        var dialog = shownDialog()
        // The dialog is owned by the activity the manager was built with.
        assertSame(activity, dialog.ownerActivity)

        val second = ConsentFlow().apply { setDismissListener { status = it } }
        // While the first dialog is still up, a second showFlow ends at once with
        // STATUS_FLOW_STILL_SHOWING, reported through the second flow's own dismiss listener.
        Services.consentFlowManager.showFlow(second, false, true)
        assertEquals(ConsentFlow.STATUS_FLOW_STILL_SHOWING, endStatus())

        // Accepting ends the first flow with STATUS_OBTAINED and stores consent status 2.
        dialog.findViewById<Button>(R.id.cas_consent_accept).performClick()
        assertEquals(ConsentFlow.STATUS_OBTAINED, endStatus())
        assertEquals(2, Services.consentInfo.consentStatus)

        // Asked again by the app, the dialog shows although consent was obtained.
        Services.consentFlowManager.showFlow(flow(ConsentFlow.GEOGRAPHY_EEA), true, true)
        dialog = shownDialog()
        // Declining also ends with STATUS_OBTAINED, but it stores status 1.
        dialog.findViewById<Button>(R.id.cas_consent_decline).performClick()
        assertEquals(ConsentFlow.STATUS_OBTAINED, endStatus())
        assertEquals(1, Services.consentInfo.consentStatus)
    }

    @Test
    fun withoutActivityTheFlowEndsWithContextInvalid() {
        // A platform ID is set but no activity is resumed, so the flow has nowhere to show and
        // ends with STATUS_CONTEXT_INVALID.
        Services.consentFlowManager.consentPlatformId = 1
        Services.consentFlowManager.showFlow(flow(ConsentFlow.GEOGRAPHY_EEA), false, true)
        assertEquals(ConsentFlow.STATUS_CONTEXT_INVALID, endStatus())
    }

    @Test
    fun platformFormAsksWhenIabPreferencesSayGdprApplies() {
        Host.connect()
        // Writing the IABTCF keys straight into the shared preferences is enough:
        // consentPreferences reads gdprApplies and tcString from them.
        Services.preferences().edit()
            .putInt("IABTCF_gdprApplies", 1).putString("IABTCF_TCString", "CPtest").commit()
        assertEquals(true, Services.consentPreferences.gdprApplies)
        assertEquals("CPtest", Services.consentPreferences.tcString)

        val activity = resumedActivity()
        // flow() leaves geography disabled, yet the platform form appears because the preferences
        // say GDPR applies.
        CAS.buildManager().withCasId("consent.ump").withConsentFlow(flow()).build(activity)
        val form = shownDialog() as AlertDialog
        // The form's positive button accepts; the purpose consents string and status 2 are then
        // read back.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(ConsentFlow.STATUS_OBTAINED, endStatus())
        assertEquals("11111111111", Services.consentPreferences.purposeConsents)
        assertEquals(2, Services.consentInfo.consentStatus)

        // Clearing the preferences clears the GPP values with the TCF ones.
        Services.preferences().edit()
            .putString("IABGPP_HDR_GppString", "DBABMA~CPtest").putString("IABGPP_GppSID", "2").commit()
        assertEquals("DBABMA~CPtest", Services.consentPreferences.gppString)
        // One clear drops the TCF and GPP values together, so all three getters return null.
        Services.preferences().edit().clear().commit()
        assertNull(Services.consentPreferences.tcString)
        assertNull(Services.consentPreferences.gppString)
        assertNull(Services.consentPreferences.gppSectionIds)
    }
}

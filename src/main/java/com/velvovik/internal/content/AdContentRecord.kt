/*
 * Wraps one mediation ad's price, source and identifiers so they can be read through the
 * AdContentInfo and AdRecord getters. The constructor computes the CPM, resolves the source from
 * the ad's extras, registers the ad with the tracker and posts a load event. After that, onShown,
 * onRevenueUpdate and onClick each take effect at most once per record, because each is guarded by
 * its own bit in eventFlags through checkAndSetFlag. onShown refreshes the ad data unless a
 * revenue update already ran, and it may start onRevenueUpdate itself. onRevenueUpdate either
 * keeps the current price or adopts the new one, and it queues an error report when the price
 * drops too far or is not disclosed.
 */
package com.velvovik.internal.content

import android.util.Log
import com.velvovik.internal.main.CasManager
import com.velvovik.internal.mediation.AdapterRegistry
import com.velvovik.internal.mediation.MediationConstants
import com.velvovik.internal.services.ErrorReportTask
import com.velvovik.internal.services.Services
import com.velvovik.internal.ErrorLogger
import com.velvovik.internal.InternalLog
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.core.MediationAd
import com.velvovik.sdk.AdContentInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import org.json.JSONArray
import java.util.Locale

internal class AdContentRecord(ad: MediationAd, format: AdFormat, casId: String, loadTime: Long, reportFlags: Int)
    : AdStatusHandler, AdContentInfo, AdRecord {

    /**
     * Backs getFormat; getAdType and the waterfall CPM lookup read its value.
     */
    private val format = format
    val casId = casId
    /**
     * Resolved once from casId; it supplies the config, waterfall, parameters and event factories
     * used by every method below.
     */
    val manager = CasManager.getManager(casId).getMediation()
    /**
     * unitLabel and namePrefix are set only by applyAdData from AdUnitExtras, and it clears both
     * whenever the extras' source does not match the ad.
     */
    private var unitLabel: String? = null
    private var namePrefix: String? = null

    /**
     * Stays the default adapter only until applyAdData runs in init.
     */
    private var source: MediationConstants = AdapterRegistry.defaultAdapter
    private var adSystem: String = "cas"
    /**
     * Always non-negative and rounded to three decimals by updateCpm.
     */
    private var cpm: Double = 0.0

    private var revenuePrecision = ad.revenuePrecision
    private var unitId = ad.unitId
    private var creativeId = ad.creativeId

    /**
     * Bit 1 is set by onShown, bit 2 by onRevenueUpdate and bit 8 by onClick, each through
     * checkAndSetFlag.
     */
    var eventFlags = 0

    /**
     * The same as [eventFlags].
     */
    val flags: Int
        get() = eventFlags

    init {
        updateCpm(ad)
        applyAdData(ad)
        Services.adTracker().register(ad)

        // createEvent may return null, in which case no load event is posted.
        manager.eventFactory().createEvent(2)?.apply {
            setContent(this@AdContentRecord, null)
            setLoadTime(loadTime)
            setFlags(reportFlags)
            post()
        }
    }

    /**
     * The prefix is the run of leading letters, upper-cased. For example, label "ab3x" with source
     * id 30 gives "AB", and "3abc" gives null. A label made only of letters never breaks the loop,
     * so namePrefix keeps its previous value. When the extras' source id does not match
     * ad.sourceId, the label and prefix just read are discarded and the source comes from the
     * registry.
     */
    fun applyAdData(ad: MediationAd) {
        val extras = ad.extras
        val unitExtras = if (extras is AdUnitExtras) extras else null
        if (unitExtras != null) {
            unitLabel = unitExtras.label
            adSystem = unitExtras.adSystem
            if (ad.sourceId == 30
                    && !unitExtras.label.startsWith('x')) for (i in unitExtras.label.indices) {
                if (!unitExtras.label[i].isLetter()) {
                    namePrefix = if (i == 0) null
                        else unitExtras.label.substring(0, i).uppercase(Locale.ROOT)
                    break
                }
            }
            if (ad.sourceId == unitExtras.source.id) {
                source = unitExtras.source
                return
            }
        }
        source = AdapterRegistry.getAdapterByIndex(ad.sourceId)
        unitLabel = null
        namePrefix = null
    }

    override fun getCreativeIdentifier(): String? = creativeId

    override fun getSourceId(): Int = source.id

    override fun getSourceUnitId(): String = unitId

    override fun getSourceName(): String = source.name

    /**
     * Appends the prefix to the network name, so name "N" with prefix "AB" yields "NAB"; without a
     * prefix it is the plain name.
     */
    override fun getSource(): String = namePrefix?.let { source.name + it } ?: source.name

    override fun getLifetimeRevenue(): Double = getRevenueTotal()

    /**
     * CPM is the price per thousand impressions, so a CPM of 2.5 gives 0.0025 per impression.
     */
    override fun getRevenue(): Double = cpm / 1000.0

    /**
     * Any failure while reading the adapter's SDK version yields "".
     */
    override fun getVersionInfo(): String {
        return try {
            source.adapter(true).sdkVersion ?: ""
        } catch (e: Throwable) {
            ""
        }
    }

    override fun getAdType(): AdType {
        return when (format.value) {
            // Format values 0, 5 and 6 all report as Banner.
            0, 5, 6 -> AdType.Banner
            1 -> AdType.Interstitial
            2 -> AdType.Rewarded
            3 -> AdType.AppOpen
            4 -> AdType.Native
            else -> AdType.None
        }
    }

    override fun getIdentifier(): String = unitId

    override fun getNetwork(): String = source.network()

    /**
     * Inverts the precision scale: precision 0 maps to 2, precision 1 maps to 1, and anything else
     * maps to 0.
     */
    override fun getPriceAccuracy(): Int = when (revenuePrecision) {
        0 -> 2
        1 -> 1
        else -> 0
    }

    override fun getCpm(): Double = cpm

    override fun getCreativeId(): String? = creativeId

    override fun getRevenuePrecision(): Int = revenuePrecision

    override fun getSourceCode(): Int = source.code

    override fun getImpressionDepth(): Int = Services.impressionDepth

    /**
     * The tracker stores totals in micros, so 2,500,000 becomes 2.5.
     */
    override fun getRevenueTotal(): Double = Services.revenueTotalMicros / 1e6

    override fun getUnitLabel(): String? = unitLabel

    override fun getSourceType(): String = adSystem

    override fun getFormat(): AdFormat = format

    /**
     * A negative cost is stored as 0. Otherwise, with cost 1.23456 and factor 0.8, the product
     * 0.987648 rounds to 0.988.
     */
    fun updateCpm(ad: MediationAd) {
        cpm = if (ad.costPerMille < 0) 0.0
            else {
                val config = manager.config
                // The revenue factor applies only when flag 0x200 is set
                val factor = if (config.flags and 0x200 == 0x200) config.revenueFactor else 1f
                Math.rint(ad.costPerMille * factor * 1000.0) / 1000.0
            }
    }

    fun onRevenueUpdate(ad: MediationAd, holder: DebugUnit): Boolean {
        // Returns false on every call after the first.
        if (checkAndSetFlag(2)) return false

        val extras = ad.extras
        if (extras != null) {
            val billing = extras.getParameter("cas_bid_bill")
            if (billing != null) {
                // The billing runnable is cleared from the extras before it is posted, so it is
                // queued only once.
                extras.setParameter("cas_bid_bill", null)
                if (CAS.settings.debugMode) {
                    InternalLog.log(holder, Log.VERBOSE, "> ${AdNetwork.getDisplayName(ad.sourceId)}: Post billing notice")
                }
                CASHandler.postIO(billing as Runnable)
            }
            if (extras.getParameter("cas_bid_unknown") == 1) {
                // Store the new CPM for every bidding unit of the same network
                val newCpm = ad.costPerMille.toFloat()
                val sourceId = ad.sourceId
                for (i in manager.waterfall.units.indices) {
                    val unit = manager.waterfall.units[i]
                    if (unit.source.id == sourceId && unit.label.endsWith("Bid")) {
                        // The waterfall's unit index must line up with the per-format CPM array. A
                        // missing or shorter array is logged as an error instead of being written.
                        val cpms = manager.waterfall.cpmByFormat[format.value]
                        if (cpms != null && i < cpms.size) {
                            cpms[i] = newCpm
                        } else {
                            ErrorLogger.log(
                                null,
                                StringBuilder(": ").append("Invalid CPM update for $format with index $i").append(' '),
                                Services, Log.ERROR
                            )
                        }
                    }
                }
            }
        }

        // 32 is the report kept when the price falls too far; the branches below replace it with 0
        // or 64.
        var reportType = 32
        val prevCpm = cpm
        val ignoredCodes = manager.parameters.getParameter("ignore_fresh_irld_sc")
        // When the parameter is a non-empty array, the price is kept only if source.code is
        // listed; unreadable entries read as -2 and never match. Otherwise only source id 30 keeps
        // its price, unless its code is 61.
        val applyStatic = if (ignoredCodes is JSONArray && ignoredCodes.length() > 0) {
            (0 until ignoredCodes.length()).any {
                source.code == ignoredCodes.optInt(it, -2)
            }
        } else source.id == 30
                && source.code != 61
        if (applyStatic) {
            // Keep the price of the shown content
            ad.costPerMille = prevCpm
            // Both values are written back to the ad, so revenueTracker.track below records the
            // kept price.
            ad.revenuePrecision = revenuePrecision
            reportType = 0
        } else {
            val nextCpm = ad.costPerMille
            if (nextCpm > 0.0) {
                val config = manager.config
                val factor = if (config.flags and 0x200 == 0x200) config.revenueFactor else 1f
                // The allowed drop widens as the factor shrinks. With factor 1 and a previous CPM
                // of 1.0, a new cost of 0.7 drops by 0.3, which is over 0.2, so a report is sent.
                // With factor 0.8 the limit is 0.4, so no report is sent.
                if (prevCpm - nextCpm > (1.0 - factor + 0.2) * prevCpm) {
                    if (CAS.settings.debugMode) {
                        InternalLog.log(
                            holder, Log.DEBUG,
                            "> ${AdNetwork.getDisplayName(ad.sourceId)}: Revenue fell more than 20%"
                        )
                    }
                } else {
                    reportType = 0
                }
            } else if (ad.revenuePrecision == 0) {
                InternalLog.log(holder, Log.WARN,
                    "> ${AdNetwork.getDisplayName(ad.sourceId)}: Revenue undisclosed")
                reportType = 64
            } else {
                reportType = 0
            }
            // The new data is adopted even when the drop was reported.
            unitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision

            updateCpm(ad)
            applyAdData(ad)
        }
        // The manager is always given the price held before this update, whichever branch ran.
        manager.onRevenueUpdated(this, prevCpm)

        if (reportType != 0) {
            CASHandler.work(ErrorReportTask(reportType, casId, null, source.id, format, null))
        }
        Services.revenueTracker.track(ad)
        return true
    }

    /**
     * Debug mode logs every click, but only the first click posts an event.
     */
    fun onClick(ad: MediationAd, holder: DebugUnit) {
        if (CAS.settings.debugMode) {
            InternalLog.log(holder, Log.DEBUG, "> ${AdNetwork.getDisplayName(ad.sourceId)}: Click")
        }
        if (checkAndSetFlag(8)) return

        // The event comes from eventTracker, unlike the load event in init; a null event is
        // skipped.
        manager.eventTracker.createEvent(4)?.apply {
            setContent(this@AdContentRecord, null)
            CASHandler.work(this)
        }
    }

    fun onShown(ad: MediationAd, holder: DebugUnit): Boolean {
        if (checkAndSetFlag(1)) return false

        // Skipped once a revenue update has run, so the price it set is not overwritten by the
        // shown ad's data.
        if (eventFlags and 2 != 2) {
            unitId = ad.unitId
            creativeId = ad.creativeId
            revenuePrecision = ad.revenuePrecision

            updateCpm(ad)
            applyAdData(ad)
        }
        if (CAS.settings.debugMode) {
            InternalLog.log(holder, Log.DEBUG, "> ${AdNetwork.getDisplayName(ad.sourceId)}: " +
                    "Shown creative ${ad.creativeId} ")
        }
        // The result of onRevenueUpdate is ignored; onShown still returns true.
        if (source.parameters().getIntParameter("irld_on_show", 0) == 1) {
            onRevenueUpdate(ad, holder)
        }
        return true
    }

    /**
     * The same as [onShown].
     */
    fun trySetShown(ad: MediationAd, holder: DebugUnit): Boolean = onShown(ad, holder)

    /**
     * Returns true only when every bit of mark is already set; otherwise it sets those bits and
     * returns false, so the caller acts only the first time.
     */
    fun checkAndSetFlag(mark: Int): Boolean {
        if (eventFlags and mark == mark) {
            return true
        }
        eventFlags = eventFlags or mark
        return false
    }
}

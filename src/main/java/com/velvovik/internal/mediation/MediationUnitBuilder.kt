/*
 * Builds a MediationRequestController for one ad format from remote config and per-network floors.
 * build turns each positive floor into a request through createAdRequest and sorts them highest
 * floor first. It then walks the requests: one whose "mediation" parameter names a different
 * network is migrated and dropped, and one whose adapter can bid becomes a bidding unit and is set
 * to null in the list. The remaining requests become waterfall units, optionally followed by
 * "Endless" and "LastPage" units, and the waterfall and the BidAuction are both linked back to the
 * controller once it exists.
 */
package com.velvovik.internal.mediation

import android.util.Log
import com.velvovik.internal.bidding.BidAd
import com.velvovik.internal.bidding.BidAuction
import com.velvovik.internal.bidding.BidSourceFactory
import com.velvovik.internal.bidding.BiddingUnitSource
import com.velvovik.internal.content.nativead.NativeAdRequest
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.main.CasManager
import com.velvovik.internal.services.Services
import com.velvovik.internal.InternalLog
import com.velvovik.mediation.MediationAdapter
import com.velvovik.sdk.AdFormat
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.android.CAS
import java.util.Locale

internal abstract class MediationUnitBuilder {
    companion object {
        @JvmStatic
        fun compareByFloor(left: AdContentRequest?, right: AdContentRequest?): Int {
            if (left == null || right == null) return 0
            return right.floor.compareTo(left.floor)
        }

        @JvmStatic
        fun createAdRequest(
            format: AdFormat,
            info: NetworkMediationInfo,
            floor: Double,
            casId: String
        ): NativeAdRequest {
            val request = CasManager.createNativeRequest(format, casId)
            request.floor = floor
            // If the source returns NoAdapter, the request keeps no info or adapter, and both
            // passes in build skip it because they need both.
            val adapter = info.source.getAdapter(true)
            if (adapter !== NoAdapter) {
                request.info = info
                request.adapter = adapter
            }
            return request
        }

        @JvmStatic
        fun build(
            format: AdFormat,
            casId: String,
            remoteData: AdConfig,
            floors: FloatArray?
        ): MediationRequestController? {
            val networks = remoteData.networks
            // floors is read in step with networks: floors[i] is the floor for networks[i]. A floor of
            // zero or less, an index past networks, or a label starting with "Core" yields no
            // request.
            val requests = ArrayList<AdContentRequest?>(networks.size / 2)
            // Example: floors [2.0, 0, 3.5] with three non-Core networks give requests for
            // networks 0 and 2, which the sort below reorders to floors 3.5 then 2.0.
            if (floors != null) {
                for ((index, floor) in floors.withIndex()) {
                    if (floor > 0f && index < networks.size && !networks[index].label.startsWith(
                            "Core"
                        )
                    ) {
                        val info = networks[index]
                        requests.add(createAdRequest(format, info, floor.toDouble(), casId))
                    }
                }
            }
            if (requests.size > 1) {
                requests.sortWith { left, right -> compareByFloor(left, right) }
            } else if (requests.isEmpty() && !Services.isSdkReady) {
                return null
            }
            val biddingUnits = ArrayList<BidAd>()
            val formatRequestBit = format.bit
            // This is the request bit with 0x8 also set, and only the native bidding path below
            // uses it.
            val formatBidBit = formatRequestBit or 0x8
            // The size passed to initBidding is a banner for value 0, a medium rectangle for value
            // 5, and null for any other value.
            val size = when (format.value) {
                0 -> AdSize.BANNER
                5 -> AdSize.MEDIUM_RECTANGLE
                else -> null
            }
            for (index in requests.indices) {
                val request = requests[index] ?: continue
                val info = request.info ?: continue
                val adapter = request.adapter ?: continue
                val supportBidding = adapter.supportBidding()
                // A MEDIUM_RECTANGLE request also qualifies when the adapter's bidding mask
                // carries the banner bit.
                val fitsBanner =
                    (supportBidding and AdFormat.BANNER.bit) == AdFormat.BANNER.bit && format == AdFormat.MEDIUM_RECTANGLE
                val fitsFormat = (supportBidding and formatRequestBit) == formatRequestBit
                // A request that matches neither test stays as an ordinary waterfall request.
                if (!fitsFormat && !fitsBanner) {
                    continue
                }
                val mediation = info.getStrParameter("mediation")
                // The parameter is matched case-insensitively with Locale.ROOT, and an empty or
                // unknown value means no migration.
                val newNetwork = if (mediation.isNullOrEmpty()) null else when (mediation.lowercase(Locale.ROOT)) {
                    "max" -> MediationConstants.max
                    "admob", "gad" -> MediationConstants.admob
                    "is" -> MediationConstants.ironSource
                    else -> null
                }
                // Migration happens only when the named network differs from the request's own
                // source. The migrate and connect steps are caught separately, so a failed migrate
                // still attempts the connect. Either way the adapter is deactivated and the
                // request is removed from the waterfall.
                if (newNetwork != null && newNetwork != info.source) {
                    if (Services.isDebugLogEnabled && CAS.settings.debugMode) {
                        InternalLog.log(
                            adapter, Log.VERBOSE,
                            ": ${format.label} > Migrate to '$mediation' mediation ${Log.getStackTraceString(null)}"
                        )
                    }
                    try {
                        adapter.migrateToMediation(newNetwork.id)
                    } catch (e: Throwable) {
                        InternalLog.log(
                            adapter, Log.WARN,
                            ": ${format.label} > Migrate failed ${Log.getStackTraceString(e)}"
                        )
                    }
                    try {
                        newNetwork.getAdapter(true).connectToOwnMediation(info)
                    } catch (e: Throwable) {
                        InternalLog.log(
                            adapter, Log.WARN,
                            ": ${format.label} > Connect failed ${Log.getStackTraceString(e)}"
                        )
                    }
                    adapter.config.setActive(false)
                    requests[index] = null
                } else if ((supportBidding and 1024) == 1024) {
                    try {
                        val bidAd = if (adapter is MediationAdapter) {
                            // When the request bit is 1 and mask bit 512 is set, an extra bidding
                            // unit is built with formatBidBit and no size, and its request is set
                            // to NATIVE. The code then still runs the regular initBidding below
                            // for the same adapter.
                            if (formatRequestBit == 1
                                && (supportBidding and 512) == 512
                            ) {
                                val mediationAdUnit = adapter.initBidding(
                                    formatBidBit,
                                    info, null
                                )
                                if (mediationAdUnit != null) {
                                    val unit = BiddingUnitSource(
                                        mediationAdUnit, request
                                    )
                                    unit.request.format = AdFormat.NATIVE
                                    biddingUnits.add(unit)
                                    adapter.config.setActive(false)
                                    requests[index] = null
                                }
                            }
                            val mediationAdUnit =
                                adapter.initBidding(
                                    formatRequestBit,
                                    info, size
                                )
                            if (mediationAdUnit != null) BiddingUnitSource(mediationAdUnit, request)
                            else null
                        } else {
                            // Adapters that are not a MediationAdapter get their bid source from
                            // BidSourceFactory.
                            BidSourceFactory.createBidSource(
                                request, remoteData, info, adapter
                            )
                        }
                        // A null bid unit leaves the request in place for the waterfall.
                        if (bidAd != null) {
                            biddingUnits.add(bidAd)
                            adapter.config.setActive(false)
                            requests[index] = null
                        }
                    } catch (e: Throwable) {
                        // After an exception the request stays in the list unless the native
                        // branch had already cleared it.
                        InternalLog.log(
                            adapter, Log.ERROR,
                            ": ${format.label} ${Log.getStackTraceString(e)}"
                        )
                    }
                }
            }
            val useBackup = remoteData.backupMode != 0
            // backupUnit starts equal to useBackup and is cleared once a unit with source id 13 is
            // kept.
            var backupUnit = useBackup
            val units = ArrayList<MediationAdUnit>()
            for (request in requests) {
                if (request == null) continue
                val info = request.info ?: continue
                val adapter = request.adapter ?: continue
                val config = adapter.config
                // A request is kept when its adapter config is enabled or when the config's
                // lastType differs from the source id.
                if (config.enabled || config.lastType != info.source.id) {
                    if (backupUnit && info.source.id == 13) {
                        backupUnit = false
                    }
                    units.add(MediationAdUnit(info, request))
                }
            }
            // The Endless unit is appended only with backup on, with a source-13 unit kept and
            // with a pages adapter present. It uses floor -1.0 and its label as unitId.
            if (useBackup && !backupUnit && MediationConstants.pages.getAdapter(false) !== NoAdapter) {
                val endlessInfo = NetworkMediationInfo(
                    MediationConstants.endless, "Endless"
                )
                val request = createAdRequest(
                    format, endlessInfo, -1.0, casId
                )
                request.unitId = endlessInfo.label
                units.add(MediationAdUnit(endlessInfo, request))
            }
            // LastPage goes at the end of the waterfall whenever backup is on or the SDK is ready,
            // provided a pages adapter exists.
            if (useBackup || Services.isSdkReady) {
                if (MediationConstants.pages.getAdapter(false) !== NoAdapter) {
                    val pageInfo =
                        NetworkMediationInfo(
                            MediationConstants.pages
                        )
                    val request = createAdRequest(
                        format, pageInfo, -1.0, casId
                    )
                    request.unitId = "LastPage"
                    units.add(MediationAdUnit(pageInfo, request))
                }
            }
            // Example: bidding lvls 3 and 5 give maxPriority 5, and waterfall lvls 4 and 7 then
            // raise priority to 7.
            var maxPriority = 0
            var priority = 0
            // The priority values stay 0 unless the format is not rewarded, there are at least 10
            // units and flag bit 0x1 is clear. priority is the highest lvl over bidding and
            // waterfall units, never below maxPriority.
            if (format != AdFormat.REWARDED && units.size >= 10
                && (remoteData.formatFlags[format.value] and 0x1) != 0x1
            ) {
                for (bidding in biddingUnits) {
                    if (bidding.data.lvl > maxPriority)
                        maxPriority = bidding.data.lvl
                }
                priority = maxPriority
                for (unit in units) {
                    if (unit.data.lvl > priority)
                        priority = unit.data.lvl
                }
            }
            // formatFlags bit 0x2 for this format is passed to WaterfallRequest, and bit 0x8 is
            // passed to the controller below.
            val waterfall =
                WaterfallRequest(units.toTypedArray(), (remoteData.formatFlags[format.value] and 0x2) == 0x2)
            val auction = BidAuction(
                biddingUnits.toTypedArray(),
                maxPriority
            )
            val controller = MediationRequestController(
                format, auction, waterfall,
                priority, (remoteData.formatFlags[format.value] and 0x8) == 0x8
            )
            // The back-links are set only here because the controller needs the waterfall and the
            // auction before it can be built.
            waterfall.controller = controller
            auction.owner = controller
            // Bidding units are counted in the log only when there are any and debug mode is on.
            if (biddingUnits.isNotEmpty()) {
                if (CAS.settings.debugMode) {
                    InternalLog.log(
                        auction, Log.DEBUG,
                        ": Init ${biddingUnits.size} ad units ${Log.getStackTraceString(null)}"
                    )
                }
            }
            if (CAS.settings.debugMode) {
                InternalLog.log(
                    waterfall, Log.DEBUG,
                    ": Init ${units.size} ad units ${Log.getStackTraceString(null)}"
                )
            }
            return controller
        }
    }
}

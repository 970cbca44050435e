/*
 * Chooses which bid source, if any, serves one mediation adapter in an auction. createBidSource
 * tries three paths in fixed order: a server bid on the "sbid" unit, then a client-side RTB unit
 * wrapped in BidAdUnit, then a server bid on the "rtb" unit. Both server paths go through
 * createSource, which disables client bidding on the adapter, applies remote config and picks the
 * concrete source.
 */
package com.velvovik.internal.bidding

import android.util.Log
import com.velvovik.internal.InternalLog
import com.velvovik.internal.bidding.source.AdmBidSource
import com.velvovik.internal.bidding.source.ChartboostBiddingSource
import com.velvovik.internal.bidding.source.InMobiBiddingSource
import com.velvovik.internal.bidding.source.MaticooBidSource
import com.velvovik.internal.bidding.source.OpenRtbBidSource
import com.velvovik.internal.bidding.source.PangleBidSource
import com.velvovik.internal.bidding.source.VungleBidSource
import com.velvovik.internal.bidding.source.YandexBidSource
import com.velvovik.internal.bidding.source.YsoBidSource
import com.velvovik.internal.content.AdContentRequest
import com.velvovik.internal.content.InitRequest
import com.velvovik.internal.main.AdConfig
import com.velvovik.internal.mediation.MediationInfoData
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationRtbAdapter

internal object BidSourceFactory {

    fun createBidSource(
        request: AdContentRequest,
        remoteData: AdConfig,
        data: MediationInfoData,
        adapter: MediationAdapterBase
    ): BidAd? {
        // Adapter types that may use the "sbid" unit
        val directBidUnit = when (adapter.config.adapterType) {
            // Only types 10 and 24 take the sbid path, and it wins over the other paths whenever
            // their "sbid" unit id resolves.
            10, 24 ->
                if (request.resolveUnitId(adapter.config, "sbid"))
                    createSource(request, remoteData, data, adapter)
                else null

            else -> null
        }
        if (directBidUnit != null) return directBidUnit

        val clientBid = adapter.config.run {
            // Type 23 resolves its id from the "unit" key and every other type from "rtb"; a null
            // result falls through to the server rtb list.
            if (isClientRtbMediation(adapter, adapterType, this@run)
                && request.resolveUnitId(
                    this@run,
                    if (adapterType == 23) "unit"
                    else "rtb"
                )
            ) BidAdUnit(data, request) else null
        }
        if (clientBid != null) return clientBid

        // Adapter types that may use the "rtb" unit
        return when (adapter.config.adapterType) {
            // Type 23 is absent from this list, so it gets no source when its client path fails.
            1, 2, 3, 8, 10, 15,
            24, 25, 26, 27 ->
                if (request.resolveUnitId(adapter.config, "rtb"))
                    createSource(request, remoteData, data, adapter)
                else null

            else -> null
        }
    }

    private fun isClientRtbMediation(
        adapter: MediationAdapterBase,
        adapterType: Int,
        data: InitRequest,
    ): Boolean {
        // Client bidding needs an RTB-capable adapter that createSource has not disabled and a
        // client_bid_flow of 1. When the parameter is absent it defaults to 0 for type 10 and 1
        // for other types, so type 10 uses client bidding only when it is set explicitly.
        return adapter is MediationRtbAdapter && !adapter.isClientRtbDisabled
                && data.getIntParameter(
            "client_bid_flow", if (adapterType == 10) 0 else 1
        ) == 1
    }

    private fun createSource(
        request: AdContentRequest,
        remoteData: AdConfig,
        data: MediationInfoData,
        adapter: MediationAdapterBase
    ): BidRequest? {
        val adapterData = adapter.config

        // This flag is set before the source is built, so any later createBidSource call for this
        // adapter skips the client path.
        if (adapter is MediationRtbAdapter) {
            // Disable Client Side Bidding.
            adapter.isClientRtbDisabled = true
        }

        adapterData.applyRemoteData(remoteData, data)

        // Dispatch uses the network source type, not the adapter type checked by the caller. Types
        // 2 and 26 share the OpenRTB source, and an unmatched type logs an error and returns null.
        return when (data.source.type) {
            1 -> VungleBidSource(data, request, adapterData)
            2, 26 -> OpenRtbBidSource(data, request, adapterData)
            3 -> ChartboostBiddingSource(data, request, adapterData)

            8 -> AdmBidSource(data, request, adapterData)
            10 -> InMobiBiddingSource(data, request, adapterData)
            15 -> YandexBidSource(data, request, adapterData)
            24 -> PangleBidSource(data, request, adapterData)
            25 -> YsoBidSource(data, request, adapterData)
            27 -> MaticooBidSource(data, request, adapterData)

            else -> {
                InternalLog.log(adapterData, Log.ERROR, ": Not implemented Rtb Unit ${Log.getStackTraceString(null)}")
                null
            }
        }
    }
}

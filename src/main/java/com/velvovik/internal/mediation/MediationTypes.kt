package com.velvovik.internal.mediation

import com.velvovik.internal.main.AdConfig
import com.velvovik.mediation.core.MediationParameters

/** The mediation info of one network unit, as the bid sources and InitRequest name it. */
internal typealias MediationInfoData = NetworkMediationInfo

/** The data of one ad unit; the same unit info. */
internal typealias AdUnitData = NetworkMediationInfo

/** A unit of a waterfall or an auction, as the internal loaders name it. */
internal typealias MediationAgent = MediationAdUnit

/** A unit that can give a loaded ad to present. */
internal typealias MediationSource = MediationAdUnit

/** The controller that selects the ad of one format from its auction and waterfall. */
internal typealias MediationSelector = MediationRequestController

/** The network of the unit info. */
internal val NetworkMediationInfo.constants: MediationConstants
    get() = source

/**
 * The unit infos of the configuration that belong to the network of [level], in order; the
 * configurations of one adapter.
 */
internal fun AdUnitData(config: AdConfig?, level: Int): Iterator<MediationParameters> {
    // A missing configuration or network list gives an empty iterator rather than null.
    val units = config?.networks ?: return emptyList<MediationParameters>().iterator()
    // filter copies into a new list in configuration order, so later changes to the networks don't
    // reach the iterator.
    return units.filter { it.source.level == level }.iterator()
}

/** The network a unit config names by its "id" (and "net"), as [AdapterRegistry.getAdapterFromJson] finds it. */
internal fun org.json.JSONObject.getMediator(): MediationConstants = AdapterRegistry.getAdapterFromJson(this)

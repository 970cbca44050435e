// Stand-in for an OpenRTB exchange network's adapter module (an ad service that cannot be had here),
// handed in as an app would: the library finds it by class name for the network the configuration
// names "Prado" (id 26), whose bids the library fetches from the endpoint in the configuration.
// It bids on interstitial and rewarded ads and loads the won bid's markup into the stand-in
// network's placeholder ad; a request without a won bid has nothing to load.
package com.velvovik.adapters.prado

import com.cleversolutions.ads.AdError
import com.velvovik.adapters.standin.StandInAdapter
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat
import org.json.JSONObject

class PradoAdapter : MediationAdapterBase() {

    override fun getAdapterVersion(): String = "1.0"

    /** Server bidding (1024) for interstitial and rewarded ads. */
    override fun supportBidding(): Int = 1024 or AdFormat.INTERSTITIAL.bit or AdFormat.REWARDED.bit

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader = PradoAd(rewarded = false)

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader = PradoAd(rewarded = true)

    /** The placeholder ad of a won bid: its markup is the whole OpenRTB bid response. */
    class PradoAd(rewarded: Boolean) : StandInAdapter.StandInAd(rewarded) {
        /** The won bid's markup (adm), once loaded. */
        var markup: String? = null
            private set

        override fun requestAd() {
            val request = request ?: return
            val bid = request.bidResponse?.let {
                runCatching {
                    JSONObject(it).getJSONArray("seatbid").getJSONObject(0)
                        .getJSONArray("bid").getJSONObject(0)
                }.getOrNull()
            }
            val adm = bid?.optString("adm").orEmpty()
            if (adm.isEmpty()) {
                onAdFailedToLoad(AdError(AdError.CODE_NO_FILL, "No won bid to load"))
                return
            }
            markup = adm
            super.requestAd()
        }
    }
}

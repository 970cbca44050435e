/*
 * Fetches a bid over HTTP for an ad unit and turns it into a loadable ad. loadBid resets state and
 * obtains signal data, either from cache or through initAndCollectSignals; onSignalAdSuccess then
 * posts fetchBid to an IO thread. fetchBid sends the body built by createBidBody, and
 * handleResponse checks the response, stores the bid and reports the load with a five-minute
 * expiry. Afterwards, loadAdContent sends win and billing notices and starts the content load,
 * while noticeLoss sends loss notices. Both of these end in releaseAd, which clears the bid,
 * auction id, signals and floor.
 */
package com.velvovik.internal.bidding

import android.util.Log

import com.velvovik.internal.bidding.source.DirectBidSource
import com.velvovik.internal.content.ExceptionError
import com.velvovik.internal.content.UnitRequest
import com.velvovik.internal.http.NoticeTask
import com.velvovik.internal.http.execute
import com.velvovik.internal.http.readBody
import com.velvovik.internal.http.setBody
import com.velvovik.internal.logMessage
import com.velvovik.internal.main.trackBid
import com.velvovik.internal.mediation.AdUnitData
import com.velvovik.internal.mediation.NetworkRegistry
import com.velvovik.internal.parseBidError
import com.velvovik.internal.parseBidResponse
import com.velvovik.internal.services.Services
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.api.MediationAdSignalCallback
import com.velvovik.mediation.bidding.BidResponse
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdContentRequest
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeoutException

import javax.net.ssl.SSLException

import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http2.ConnectionShutdownException

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

internal abstract class BidRequest(data: AdUnitData, request: UnitRequest, @JvmField val endpoint: String) : BidAd(data, request), MediationAdSignalCallback {

    companion object {
        @JvmStatic
        fun fetchBid(bidRequest: BidRequest) {
            try {
                if (CAS.settings.debugMode) {
                    logMessage(bidRequest, Log.DEBUG, ": Fetch bid " + Log.getStackTraceString(null))
                }
                val json = bidRequest.createBidBody()
                val request = bidRequest.newRequestBuilder(bidRequest.endpoint).apply {
                    setBody(this, json, bidRequest.isSourceAllowed)
                }
                bidRequest.handleResponse(execute(request, bidRequest))
            } catch (e: Throwable) {
                bidRequest.handleError(e)
            }
        }
    }

    /**
     * Last signal string collected. It is reused on the next load only when the source enables
     * cache_signals, and releaseAd clears it.
     */
    var signalData: String = ""
        private set
    /**
     * Comes from the parsed bid, not from the ad; assigned values are discarded.
     */
    override var creativeId: String?
        get() = bid?.creativeID
        set(value) {}
    final override var revenuePrecision: Int
        get() = 1
        set(value) {}
    /**
     * True while markup exists, no operation is in progress and the deadline is unset or still
     * ahead. Reading it after the deadline has side effects: the listener gets onAdExpired (errors
     * are logged, not thrown) and a loss notice with reason 2 is sent. That notice releases the
     * bid, so later reads return false without repeating them.
     */
    final override val isAdCached: Boolean
        get() {
            if (bidResponse != null && !isInProgress) {
                if (expireTime == 0L || expireTime > System.currentTimeMillis()) {
                    return true
                }
                try {
                    listener?.onAdExpired(this)
                } catch (e: Throwable) {
                    logMessage(this, Log.ERROR, ": Expire " + Log.getStackTraceString(e))
                }
                noticeLoss(2, 0.0, 33)
            }
            return false
        }
    /**
     * Set by loadBid; used by parseBidResponse and passed on as cas_bid_auction_id in
     * loadAdContent.
     */
    protected var auctionId: String = ""
        private set
    protected var bid: BidResponse? = null
        protected set

    /**
     * Direct bid sources report false; the flag is handed to setBody when the request body is
     * built.
     */
    open val isSourceAllowed: Boolean
        get() = this !is DirectBidSource

    /**
     * Enabled when the adapter config has bid_track above 0; a missing adapter or config gives
     * false.
     */
    val isBidTrackingEnabled: Boolean
        get() = request.adapter?.config?.getIntParameter("bid_track", 0)?.let {
            it > 0
        } == true

    /**
     * Unlike isAdCached, a zero expireTime counts as expired here, and reading it has no side
     * effects.
     */
    final override val isExpired: Boolean
        get() = bidResponse == null || expireTime == 0L || expireTime < System.currentTimeMillis()

    @Throws(JSONException::class)
    abstract fun createBidBody(): String

    /**
     * A configured bid_floor is read in cents and wins: 150 gives 1.5. Otherwise a request floor
     * above 0.01 is rounded down to cents (0.4567 gives 0.45); a floor of 0.01 or less gives 0.0
     * in test mode and 0.01 otherwise.
     */
    fun getBidFloor(): Double {
        val price = request.adapter?.config?.getIntParameter("bid_floor", -1) ?: -1
        if (price >= 0) return price / 100.0
        val floor = request.floor
        return if (floor > 0.01) {
            Math.floor(floor * 100.0) / 100.0 // Rounded down to whole cents
        } else if (Services.isTestMode()) {
            0.0
        } else {
            0.01
        }
    }

    /**
     * Branch order matters: ConnectException, InterruptedIOException, SSLException and the other
     * listed types are IOException subclasses, so they must come before the general IOException
     * branch. SSL and no-route errors report only the class name.
     */
    private fun handleError(error: Throwable) {
        if (Services.isUnityMainThread && error is IOException && CAS.settings.debugMode) {
            logMessage(this, Log.DEBUG, ": (D) Network error " + Log.getStackTraceString(error))
        }
        request.onFailure(
            when (error) {
                is UnknownHostException,
                is ConnectException,
                is ConnectionShutdownException,
                is InterruptedIOException,
                is TimeoutException -> AdError.NO_CONNECTION
                is SSLException,
                is NoRouteToHostException -> AdError(AdError.CODE_INTERNAL_ERROR, error::class.java.simpleName)
                is IOException -> AdError(AdError.CODE_INTERNAL_ERROR, error.toString())
                else -> ExceptionError("Fetch bid failed", error)
            }
        )
    }

    /**
     * An empty adm counts as no markup; subclasses can look for markup elsewhere.
     */
    open fun getMarkup(bid: BidResponse): String? {
        return bid.adm.ifEmpty { null }
    }

    /**
     * The default ignores the raw body; overrides may extract markup from it.
     */
    open fun resolveMarkup(bid: BidResponse, body: String): String? {
        return getMarkup(bid)
    }

    /**
     * A 204 status is reported as no fill, and so is an empty 200 body. Any other non-200 status
     * fails with a configuration error for 4xx, or an internal error otherwise, with the status
     * and body in the message.
     */
    open fun handleResponse(response: Response) {
        try {
            val body = readBody(response)
            val statusCode = response.code
            if (statusCode == 204) {
                request.onFailure(AdError.NO_FILL)
                return
            } else if (statusCode != 200) {
                request.onFailure(
                    AdError(
                        if (statusCode in 400..499) AdError.CODE_CONFIGURATION_ERROR else AdError.CODE_INTERNAL_ERROR,
                        "Invalid Bid request $statusCode $body"
                    )
                )
                return
            } else if (body == null || body.isEmpty()) {
                if (CAS.settings.debugMode) {
                    logMessage(this, Log.VERBOSE, ": Bid Response with empty json body " + Log.getStackTraceString(null))
                }
                request.onFailure(AdError.NO_FILL)
                return
            }

            if (MediationAdFactory.isDevLogsEnabled()) {
                // The body is logged in chunks of at most 3500 characters, so a long response
                // spans several log calls.
                for (chunk in body.chunked(3500)) {
                    if (CAS.settings.debugMode) {
                        logMessage(this, Log.VERBOSE, ": (D) Response: $chunk " + Log.getStackTraceString(null))
                    }
                }
            }

            // If the top-level JSON value is not an object, the cast throws; the catch routes that
            // to handleError as an ExceptionError.
            val json = JSONTokener(body).nextValue() as JSONObject
            val bidResponse = parseBidResponse(json, auctionId)

            if (bidResponse == null) {
                // A null parse result fails with the error text that parseBidError reads from the
                // same JSON.
                request.onFailure(AdError(AdError.CODE_INTERNAL_ERROR, parseBidError(json)))
                return
            }

            bid = bidResponse

            val price = bidResponse.price
            // The floor takes the bid price before validation. A price below 0.001 fails with
            // reason 9, except in test mode, where the floor becomes 1.0 (price 0.0 gives floor
            // 1.0).
            request.floor = price
            if (price < 0.001) {
                if (Services.isTestMode()) {
                    request.floor = 1.0
                } else {
                    failBid(9)
                    return
                }
            }

            // The markup goes on the request first, because bidResponse reads it from there.
            // Missing markup fails with reason 7, and a non-empty currency other than USD fails
            // with reason 10; an empty currency is accepted.
            request.bidResponse = resolveMarkup(bidResponse, body)
            val bidMarkup = this.bidResponse
            if (bidMarkup.isNullOrEmpty()) {
                failBid(7)
                return
            } else if (bidResponse.currency.isNotEmpty() && bidResponse.currency != "USD") {
                failBid(10)
                return
            }

            // Bid is kept for 5 minutes
            expireTime = System.currentTimeMillis() + 300000L

            // Reached only after every check has passed, so a load is reported only with markup, a
            // price and an expiry set.
            request.onAdLoaded(null, this)
        } catch (e: Throwable) {
            handleError(e)
        }
    }

    /**
     * Bid requests and every notice URL share these headers; the device user agent and country
     * code are added only when known.
     */
    open fun newRequestBuilder(endpoint: String): Request.Builder {
        return Request.Builder()
            .url(endpoint)
            .header("User-Agent", "CAS/4.5 (+https://sdk.example/mediation)")
            .apply {
                Services.device.userAgent?.also {
                    addHeader("X-Device-User-Agent", it)
                }
                Services.region.countryCode?.also {
                    addHeader("X-Country-Code", it)
                }
            }
    }

    /**
     * Clears the previous error and bid before anything else. An empty endpoint fails at once with
     * a configuration error and no network call.
     */
    final override fun loadBid(mainRequest: UnitRequest, auctionId: String, floor: Double) {
        error = null
        bid = null
        status = 10
        if (endpoint.isEmpty()) {
            onAdLoadFailure(request, AdError(AdError.CODE_CONFIGURATION_ERROR, "Endpoint not set"))
            return
        }
        request.apply {
            this.floor = floor
        }
        this.auctionId = auctionId

        request.bindRequest(mainRequest)

        // This tracking event is run in place; the other tracking events are handed to
        // CASHandler.work.
        if (isBidTrackingEnabled) {
            trackBid(17, data)?.also {
                it.bindRequest(request)
                it.run()
            }
        }

        // Cached signals are reused only when they are non-empty and cache_signals is 1; otherwise
        // they are cleared and collected again.
        if (signalData.isNotEmpty() && data.source.parameters().getIntParameter("cache_signals", 0) == 1) {
            if (CAS.settings.debugMode) {
                logMessage(this, Log.VERBOSE, ": Apply signal data from cache " + Log.getStackTraceString(null))
            }
            onSignalAdSuccess(signalData)
        } else {
            signalData = ""
            // Signals are collected once the adapter is initialized.
            request.initAndCollectSignals(this)
        }
    }

    /**
     * Stores the signal, registers this agent as the request's load callback, records startTime
     * and queues fetchBid on the IO handler.
     */
    override fun onSignalAdSuccess(signalData: String) {
        this.signalData = signalData
        with(request) {
            setLoadCallback(this@BidRequest)
            startTime = System.currentTimeMillis()
            CASHandler.postIO { fetchBid(this@BidRequest) }
        }
    }

    /**
     * Only internal-error signal failures can be turned into empty signals. The empty_signals
     * parameter decides, defaulting to 1 for network ids 15 and 25 and to 0 for others; every
     * other case fails the load.
     */
    final override fun onSignalAdFailure(error: AdError) {
        if (error.code == AdError.CODE_INTERNAL_ERROR) {
            val source = data.source.parameters()
            val networkId = source.networkId
            val defaultValue = if (networkId != 15 && networkId != 25) 0 else 1
            if (source.getIntParameter("empty_signals", defaultValue) == 1) {
                if (CAS.settings.debugMode) {
                    logMessage(this, Log.VERBOSE, ": Apply empty signal data " + Log.getStackTraceString(null))
                }
                onSignalAdSuccess("")
                return
            }
        }
        onAdLoadFailure(request, error)
    }

    /**
     * When tracking is on, it sends an event with the request's elapsed latency.
     */
    final override fun onAdLoadSuccess(request: MediationAdUnitRequest, ad: MediationAd) {
        if (isBidTrackingEnabled) {
            trackBid(18, this.data)?.also { event ->
                event.bindRequest(this.request)
                val latency = this.request.elapsedMillis()
                event.jsonWriter.run {
                    name("latency")
                    value(latency)
                }
                CASHandler.work(event)
            }
        }

        super.onAdLoadSuccess(request, ad)

        // The ad is cleared only after super.onAdLoadSuccess has run with it.
        this.ad = null
    }

    override fun noticeLoss(lossReason: Int, price: Double, winnerId: Int) {
        // Without a bid nothing is sent. While isInProgress, the bid is also kept rather than
        // released.
        val bidResponse = bid ?: return
        if (isInProgress) {
            if (CAS.settings.debugMode) {
                logMessage(this, Log.DEBUG, ": Operation Notice Loss not applied " + Log.getStackTraceString(null))
            }
            return
        }
        if (CAS.settings.debugMode) {
            val reasonSource = NetworkRegistry.byId(winnerId).name
            val wonPrice = "$" + Services.priceFormat.format(price)
            logMessage(
                this, Log.DEBUG,
                ": Loss notice reason $lossReason, won $reasonSource:$wonPrice " + Log.getStackTraceString(null)
            )
        }

        // A notice is sent only when the bid builds a loss URL for this reason and price.
        bidResponse.createLossNoticeUrl(lossReason, price)?.also { url ->
            NoticeTask(newRequestBuilder(url), this, 0).run()
        }

        if (isBidTrackingEnabled) {
            trackBid(20, data)?.also {
                it.bindRequest(request)
                CASHandler.work(it)
            }
        }

        // Releasing drops the bid, so a second loss notice for the same bid returns at the first
        // line.
        releaseAd()
    }

    override fun loadAdContent(request: MediationAdContentRequest, price: Double, runnerUpId: Int) {
        // Keeps the highest price offered so far, together with its network id.
        if (bidPrice < price) {
            bidPrice = price
            this.runnerUpId = runnerUpId
        }
        status = 10
        // If no price above 0.0001 was offered, the clearing price falls back to 80% of the floor:
        // a floor of 2.0 gives 1.6.
        if (bidPrice < 0.0001) {
            bidPrice = this.request.floor * 0.8
        }

        if (CAS.settings.debugMode) {
            val floor = "$" + Services.priceFormat.format(this.request.floor)
            val clearingPrice = "$" + Services.priceFormat.format(bidPrice)
            val winnerSource = NetworkRegistry.byId(this.runnerUpId).name
            logMessage(
                this, Log.DEBUG,
                ": Won notice $floor, clearing price $clearingPrice from $winnerSource " + Log.getStackTraceString(null)
            )
        }

        // The win notice is sent now. The billing NoticeTask, created with 2000 instead of 0, is
        // only stored as the cas_bid_bill parameter for the content request.
        bid?.also {
            it.createWinNoticeUrl(bidPrice)?.also { url ->
                NoticeTask(newRequestBuilder(url), this, 0)
                    .run()
            }

            it.createBillingUrl(bidPrice)?.also { url ->
                if (CAS.settings.debugMode) {
                    logMessage(this, Log.VERBOSE, ": Create billing url: $url " + Log.getStackTraceString(null))
                }
                request.setParameter("cas_bid_bill", NoticeTask(newRequestBuilder(url), this, 2000))
            }

            request.setParameter("cas_bid_crid", creativeId)

            // Macros in the markup are filled with the floor and clearing price before the content
            // request uses them.
            bidResponse?.let { adm ->
                (request as UnitRequest).bidResponse = it.applyMacros(adm, this.request.floor, bidPrice, "")
            }
        }
        request.setParameter("cas_bid_auction_id", auctionId)

        if (isBidTrackingEnabled) {
            trackBid(19, this.data)?.also {
                it.bindRequest(this.request)
                CASHandler.work(it)
            }
        }

        (request as UnitRequest).adUnit = data

        // The request itself runs as a delayed task after 50 seconds
        request.cancelJob()
        CASHandler.post(50000, request)
        request.loadAdContent()

        // Runs after request.loadAdContent has been called, and resets the request's bidResponse
        // and floor along with this agent's bid fields.
        releaseAd()
    }

    /**
     * Clears every bid-specific field before the superclass release; afterwards bidResponse is
     * null, so isAdCached is false and isExpired is true.
     */
    final override fun releaseAd() {
        expireTime = 0L
        auctionId = ""
        signalData = ""
        bid = null
        request.bidResponse = null
        request.floor = 0.0
        super.releaseAd()
    }

}

/*
 * Flattens a BidResult into one list of per-bidder outcomes. Server bids come first, then client
 * bids, and each is marked as a success or a failure.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.errors.InstanceError

/**
 * The outcome of each bidder asked before a waterfall request, as shown to listeners.
 */
data class PrebiddingResults(val results: List<PrebidResult>)

/**
 * Sealed so that a result is always either SuccessResult or FailureResult.
 */
sealed class PrebidResult {
    abstract val bidderName: String
    /**
     * Null for every server bid. For a client bid it is the bid slot's bidID.
     */
    abstract val bidId: String?
    abstract val latency: Duration
    /**
     * Null for every failure. For a success it holds the bid's params.
     */
    abstract val extras: Map<String, Any>?

    data class SuccessResult(
        override val bidderName: String,
        override val bidId: String?,
        override val latency: Duration,
        override val extras: Map<String, Any>?,
        val bidEcpm: Float?,
    ) : PrebidResult()

    /**
     * Keeps the InstanceError of the bidder that failed.
     */
    data class FailureResult(
        override val bidderName: String,
        override val bidId: String?,
        override val latency: Duration,
        override val extras: Map<String, Any>?,
        val error: InstanceError,
    ) : PrebidResult()
}

/**
 * Server bids come first, then client bids. Server bids have no bid id, eCPM or latency of their
 * own; their extras are the params they send.
 */
fun BidResult.toPrebiddingResult(): PrebiddingResults = PrebiddingResults(
    serverBidResults.map { result ->
        val name = result.configuration.bidderName
        // For example, one successful server bid and two client bids produce three results, and
        // only the last two carry a bidId, a latency and possibly an eCPM.
        when (val value = result.value) {
            is Either.Success -> PrebidResult.SuccessResult(name, null, Duration.ZERO, value.value.params, null)
            is Either.Error -> PrebidResult.FailureResult(name, null, Duration.ZERO, null, value.error)
        }
    } + clientBidResults.map { result ->
        val name = result.configuration.bidderName
        val bidId = result.configuration.bidSlot.bidID
        // A client success also carries the bid's eCPM. A client failure carries only the error,
        // with its latency.
        when (val value = result.value) {
            is Either.Success -> PrebidResult.SuccessResult(name, bidId, result.latency, value.value.params, value.value.ecpm)
            is Either.Error -> PrebidResult.FailureResult(name, bidId, result.latency, null, value.error)
        }
    }
)

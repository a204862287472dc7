/*
 * Holds what each server bidder produced before a waterfall request: its id, its name and its
 * params, or an error.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.errors.InstanceError

// Params a server bidder sends along with the waterfall request (e.g. IronSource's buyer_uid).
data class ServerBid(val params: Map<String, String>)

/**
 * bidderName becomes the bidderName of the PrebidResult.
 */
data class ServerBidConfiguration(
    val bidderId: String,
    val bidderName: String,
)

/**
 * value holds the InstanceError or the params that the bidder sends.
 */
data class ServerBidResult(
    val configuration: ServerBidConfiguration,
    val value: Either<InstanceError, ServerBid>,
)

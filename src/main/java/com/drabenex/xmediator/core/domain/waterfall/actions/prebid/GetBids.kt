/*
 * Defines the bid collection step that runs before a waterfall request and yields one BidResult.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions.prebid

import com.drabenex.xmediator.core.domain.prebid.entities.BidResult

/**
 * Asks every bidder of a placement for a bid before its waterfall request.
 */
internal interface GetBids {
    suspend operator fun invoke(): BidResult
}

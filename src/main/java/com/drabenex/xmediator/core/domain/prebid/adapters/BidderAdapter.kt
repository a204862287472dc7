/*
 * Suspends while fetching a bid, yielding either a BidNetwork or an AdapterLoadError that
 * describes the failure.
 */
package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BidNetwork

interface BidderAdapter {
    suspend fun getBids(): Either<AdapterLoadError, BidNetwork>
}

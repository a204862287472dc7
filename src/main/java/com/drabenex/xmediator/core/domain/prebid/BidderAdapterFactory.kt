/*
 * Turns a client bidder network, one bid slot and the consent configuration into a bidder adapter,
 * suspending while it does so.
 */
package com.drabenex.xmediator.core.domain.prebid

import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork

/**
 * Builds the bidder adapter of one ad format for a bid slot.
 */
interface BidderAdapterFactory {
    /**
     * Adapter creation can fail, and when it does the error side holds an AdapterLoadError instead
     * of an adapter.
     */
    suspend fun create(
        clientBidderNetwork: ClientBidderNetwork,
        bidSlot: BidSlot,
        consent: ConsentConfiguration,
    ): Either<AdapterLoadError, BidderAdapter>
}

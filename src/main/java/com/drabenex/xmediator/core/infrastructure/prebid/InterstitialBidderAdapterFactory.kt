/*
 * Creates a client bidder adapter for one interstitial bid slot. create wraps the slot and consent
 * in a BidderConfiguration and asks the ClientBidderNetwork for its interstitial bidder adapter.
 * The Either the network returns is passed back unchanged.
 */
package com.drabenex.xmediator.core.infrastructure.prebid

import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration

/**
 * Interstitials take no size, so the plain BidderConfiguration is enough. Creation is delegated to
 * the network's interstitial path.
 */
class InterstitialBidderAdapterFactory : BidderAdapterFactory {

    override suspend fun create(
        clientBidderNetwork: ClientBidderNetwork,
        bidSlot: BidSlot,
        consent: ConsentConfiguration,
    ): Either<AdapterLoadError, BidderAdapter> {
        // Only the slot and consent are passed. Nothing about the ad format is added here.
        val config = BidderConfiguration(bidSlot, consent)
        // Only the choice of network method fixes the format, and a creation failure arrives as
        // the Left AdapterLoadError from the network.
        return clientBidderNetwork.createInterstitialBidderAdapter(config)
    }
}

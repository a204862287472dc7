/*
 * Builds a banner bidder adapter: the factory's banner size is bundled with the bid slot and
 * consent into a BannerBidderConfiguration, and the client bidder network builds the adapter from
 * it, returning either the adapter or a load error.
 */
package com.drabenex.xmediator.core.infrastructure.prebid

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration

/**
 * The size is set once per factory, so every adapter this instance creates uses it; it defaults to
 * BannerSize.Phone.
 */
class BannerBidderAdapterFactory(val size: BannerSize = BannerSize.Phone) : BidderAdapterFactory {

    override suspend fun create(
        clientBidderNetwork: ClientBidderNetwork,
        bidSlot: BidSlot,
        consent: ConsentConfiguration,
    ): Either<AdapterLoadError, BidderAdapter> {
        val config = BannerBidderConfiguration(bidSlot, consent, size)
        return clientBidderNetwork.createBannerBidderAdapter(config)
    }
}

/*
 * Extends MediationNetwork with suspending factories for bidder adapters, one per ad format.
 * Banner takes a BannerBidderConfiguration, while interstitial and video take a plain
 * BidderConfiguration. Each default returns an UnsupportedType error value, so a network overrides
 * only the formats it bids on.
 */
package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BannerBidderConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration

interface ClientBidderNetwork : MediationNetwork {

    suspend fun createBannerBidderAdapter(config: BannerBidderConfiguration): Either<AdapterLoadError, BidderAdapter> =
        Either.Error(AdapterLoadError.UnsupportedType)

    suspend fun createInterstitialBidderAdapter(config: BidderConfiguration): Either<AdapterLoadError, BidderAdapter> =
        Either.Error(AdapterLoadError.UnsupportedType)

    suspend fun createVideoBidderAdapter(config: BidderConfiguration): Either<AdapterLoadError, BidderAdapter> =
        Either.Error(AdapterLoadError.UnsupportedType)
}

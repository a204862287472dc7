/*
 * Holds the settings a bidder adapter needs.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot

data class BidderConfiguration(
    val bidSlot: BidSlot,
    val consent: ConsentConfiguration,
)

/**
 * The banner variant carries the requested BannerSize as well.
 */
data class BannerBidderConfiguration(
    val bidSlot: BidSlot,
    val consent: ConsentConfiguration,
    val size: BannerSize,
)

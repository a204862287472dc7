package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.domain.initialization.entities.BidType

/**
 * A bid placed into the waterfall request. Server bids carry the params the backend needs;
 * client bids carry their eCPM and, as bidIdentifier, the key of their locally stored params.
 */
data class Prebid(
    val bidderPlacementId: String,
    val bidIdentifier: String? = null,
    val params: Map<String, String> = emptyMap(),
    val responseId: String? = null,
    val ecpm: Float? = null,
    val adType: BidType? = null,
)

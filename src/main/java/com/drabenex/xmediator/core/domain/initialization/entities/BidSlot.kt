/*
 * Holds a bid ID with a nullable ad type and an optional bid type that defaults to null.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType

data class BidSlot(
    val adType: AdType?,
    val bidID: String,
    val bidType: BidType? = null,
)

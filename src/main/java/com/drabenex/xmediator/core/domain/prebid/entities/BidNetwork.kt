/*
 * Holds one network bid: optional eCPM, parameters, and optional bid type.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.initialization.entities.BidType

data class BidNetwork(val ecpm: Float?, val params: Map<String, Any>, val type: BidType? = null)

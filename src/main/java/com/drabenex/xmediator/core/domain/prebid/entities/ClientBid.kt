/*
 * Holds a client-side bid: a required eCPM and its string parameters.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

data class ClientBid(
    val ecpm: Float,
    val params: Map<String, String>,
)

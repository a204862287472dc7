package com.drabenex.xmediator.core.infrastructure.room

/** The network, eCPM and session of a stored result, as the results queries return them. */
internal data class WaterfallNetwork(
    val network: String,
    val ecpm: Float,
    val session: Long,
)

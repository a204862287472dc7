package com.drabenex.xmediator.core.domain.initialization.entities

import com.drabenex.xmediator.core.domain.banner.RetryLoad

/**
 * Session params from the init response. auctionTimeout bounds client bidding, in ms.
 */
data class InitResponse(
    val sessionId: String,
    val partners: List<Partner>,
    val auctionTimeout: Long,
    val statsParams: StatsParams,
    val retryLoad: RetryLoad,
)

/**
 * How far back historic stats are read (historyHours) and kept (maxHistoryHours).
 */
data class StatsParams(
    val historyHours: Int,
    val maxHistoryHours: Int,
)

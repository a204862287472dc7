package com.drabenex.xmediator.core.domain.banner

/**
 * Exponential backoff for banner reloads after a failed load, in milliseconds: the first retry
 * waits initialDelay, each next one multiplier times longer, up to maxDelay.
 */
data class RetryLoad(
    val initialDelay: Int,
    val multiplier: Float,
    val maxDelay: Int,
)

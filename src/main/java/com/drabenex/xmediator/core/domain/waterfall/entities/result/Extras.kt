/*
 * Holds the auto-refresh value and an optional impression timeout, which defaults to null.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

internal data class Extras(
    val autoRefresh: Long,
    val impressionTimeout: Long? = null
)

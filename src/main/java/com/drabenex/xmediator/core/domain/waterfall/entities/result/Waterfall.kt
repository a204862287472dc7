/*
 * Holds a waterfall's internal settings: its identifiers, the adapter configuration list,
 * confidence values, notify parameters, and autoRefresh, which defaults to 30000.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration

internal data class Waterfall(
    val id: String,
    val lifecycleId: String,
    val instances: List<WaterfallAdapterConfiguration>,
    val confidenceThreshold: Int,
    val confidenceTimeout: Long,
    val autoRefresh: Long = 30000L,
    val notifyParams: Map<String, Any>?
)

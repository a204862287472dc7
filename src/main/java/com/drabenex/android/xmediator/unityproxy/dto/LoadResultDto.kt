/*
 * Flattens a WaterfallResult into its waterfall and lifecycle IDs, an array of instance DTOs and
 * its extras map for the proxy layer.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult

class LoadResultDto(
    @Suppress("MemberVisibilityCanBePrivate")
    val waterfallId: String,
    @Suppress("MemberVisibilityCanBePrivate")
    val lifecycleId: String,
    val instances: Array<InstanceDto>,
    val extras: Map<String, Any>
) {
    companion object {
        /**
         * Instance conversion is delegated to toInstancesDtoArray, while the other three fields
         * are assigned straight from the result.
         */
        fun from(loadResult: WaterfallResult) = LoadResultDto(
            waterfallId = loadResult.waterfallId,
            lifecycleId = loadResult.lifecycleId,
            instances = loadResult.toInstancesDtoArray(),
            extras = loadResult.extras
        )
    }
}

/*
 * Summarizes a finished waterfall: each instance's result plus identifiers, extras, stats, custom
 * properties and notify parameters; the first Success in list order is the winner.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.userproperties.CustomProperties

data class WaterfallResult(
    val waterfallId: String,
    val instances: List<InstanceResult>,
    val lifecycleId: String,
    val extras: Map<String, Any>,
    internal val stats: Map<String, Any>,
    internal val customProperties: CustomProperties,
    internal val notifyParams: Map<String, Any>?,
) {
    /**
     * Evaluated once at construction, not on each read.
     */
    val isSuccessful = successResultOrNull() != null

    // 1-based position of the first successful instance, or null when none succeeded
    val winnerInstancePosition =
        instances.withIndex().firstOrNull { it.value is InstanceResult.Success }
            ?.run { index + 1 }

    /**
     * Null when the list is empty or holds no Success.
     */
    fun successResultOrNull(): InstanceResult.Success? {
        return instances.filterIsInstance<InstanceResult.Success>().firstOrNull()
    }

}

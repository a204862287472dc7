/*
 * Describes one waterfall instance and its ecpm; notifyParams is visible only inside the module
 * and may be null.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

data class InstanceInformation(
    val id: String,
    val name: String,
    val classname: String,
    val ecpm: Float,
    internal val notifyParams: Map<String, Any>?
)

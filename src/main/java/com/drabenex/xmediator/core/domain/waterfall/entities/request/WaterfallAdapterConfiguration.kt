/*
 * Describes one waterfall instance and derives the reduced InstanceInformation and the optional
 * banner impression delay from it. impressionTimeout reads the param through its string form, so a
 * number that JSON parsing left as 1500.0 gives 1500, "2.9" gives 2, and a non-numeric value gives
 * null.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.domain.waterfall.entities.result.InstanceInformation

/**
 * One waterfall instance. params go to the network adapter; timeout bounds its load, in ms;
 * confidence -1 marks an instance that is never tried.
 */
internal data class WaterfallAdapterConfiguration(
    val id: String,
    val name: String,
    val classname: String,
    val ecpm: Float,
    val confidence: Int,
    val timeout: Long,
    val params: Map<String, Any>,
    val notifyParams: Map<String, Any>?,
) {
    /**
     * Drops confidence, timeout and params; only id, name, classname, ecpm and notifyParams carry
     * over.
     */
    fun toInstanceInformation() = InstanceInformation(id, name, classname, ecpm, notifyParams)
}

// Delay in ms before a shown banner counts an impression, when the instance params set one.
internal val WaterfallAdapterConfiguration.impressionTimeout: Long?
    get() = params["impression_timeout"]?.toString()?.toDoubleOrNull()?.toLong()

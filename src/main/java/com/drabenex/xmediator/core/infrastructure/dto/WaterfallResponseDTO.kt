/*
 * Parses the waterfall response: the waterfall and lifecycle ids, the ordered instances, optional
 * confidence rules, the auto refresh value and notify params. Only InstanceConfigurationDTO
 * converts itself to the domain, through toConfiguration, which also fills in defaults for fields
 * the response leaves out.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.google.gson.annotations.SerializedName

/**
 * The placement's instances in the order they are tried. confidence, auto_refresh and the
 * instances' notify_params may be absent.
 */
internal data class WaterfallResponseDTO(
    @SerializedName("waterfall_id") val waterfallId: String,
    @SerializedName("lifecycle_id") val lifecycleId: String,
    @SerializedName("instances") val instances: List<InstanceConfigurationDTO>,
    @SerializedName("confidence") val confidence: ConfidenceDTO?,
    @SerializedName("auto_refresh") val autoRefresh: Long?,
    @SerializedName("notify_params") val notifyParams: Map<String, Any>?,
)

// threshold is the minimum instance confidence once the confidence timeout (ms) has passed.
internal data class ConfidenceDTO(
    @SerializedName("threshold") val threshold: Float?,
    @SerializedName("timeout") val timeout: Long?,
)

/**
 * A missing confidence counts as 0, and a missing load timeout (ms) leaves the load unbounded.
 */
internal data class InstanceConfigurationDTO(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("classname") val classname: String,
    @SerializedName("ecpm") val ecpm: Float,
    @SerializedName("confidence") val confidence: Int?,
    @SerializedName("timeout") val timeout: Long?,
    @SerializedName("params") val params: Map<String, Any>?,
    @SerializedName("notify_params") val notifyParams: Map<String, Any>?,
) {
    /**
     * An instance sent without confidence, timeout and params becomes confidence 0, timeout
     * Long.MAX_VALUE and an empty params map, while a missing notify_params stays null.
     */
    fun toConfiguration() = WaterfallAdapterConfiguration(
        id = id,
        name = name,
        classname = classname,
        ecpm = ecpm,
        confidence = confidence ?: 0,
        timeout = timeout ?: Long.MAX_VALUE,
        params = params.orEmpty(),
        notifyParams = notifyParams,
    )
}

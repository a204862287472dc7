/*
 * Serializes a Device for requests; from copies xifa, OS version, model and the properties map
 * field by field.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.tracking.Device
import com.google.gson.annotations.SerializedName

internal data class DeviceDTO(
    @SerializedName("xifa") val xifa: String,
    @SerializedName("os_version") val osVersion: String,
    @SerializedName("model") val model: String,
    @SerializedName("properties") val properties: Map<String, Any?>,
) {
    companion object {
        /**
         * properties is an empty map when DeviceProviderDefault has property tracking off, and its
         * values may be null.
         */
        fun from(device: Device) = DeviceDTO(device.xifa, device.osVersion, device.model, device.properties)
    }
}

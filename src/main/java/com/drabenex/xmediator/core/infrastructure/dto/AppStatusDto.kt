/*
 * Serializes AppStatus under the wire names foreground and initialized_networks; toDto copies both
 * fields as they are.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatus
import com.google.gson.annotations.SerializedName

internal data class AppStatusDto(
    @SerializedName("foreground") val foreground: Boolean,
    @SerializedName("initialized_networks") val initializedNetworks: List<String>,
)

internal fun AppStatus.toDto() = AppStatusDto(foreground, initializedNetworks)

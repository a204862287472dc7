/*
 * Builds the Gson-serializable tracking notification from a domain notification payload. The from
 * factory reads most fields off the payload's waterfall result and splits the app details into app
 * and sdk sections. It hands nested values to the other DTO converters for instance results,
 * custom and user properties, device and show details.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.tracking.NotificationPayload
import com.google.gson.annotations.SerializedName

/**
 * JSON keys come from the SerializedName values, so renaming a Kotlin property leaves the output
 * unchanged; waterfallPosition and showDetails are the only nullable fields.
 */
internal class NotificationPayloadDto(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("app") val appInfo: AppInfoDto,
    @SerializedName("sdk") val sdkInfo: SdkInfoDto,
    @SerializedName("placement_id") val placementId: String,
    @SerializedName("lifecycle_id") val lifecycleId: String,
    @SerializedName("waterfall_id") val waterfallId: String,
    @SerializedName("waterfall_result") val waterfall: List<InstanceResultDto>,
    @SerializedName("waterfall_position") val waterfallPosition: Int?,
    @SerializedName("custom_event_properties") val customEventProperties: Map<String, Any>,
    @SerializedName("user_properties") val userProperties: Map<String, Any>,
    @SerializedName("type") val type: String,
    @SerializedName("device") val device: DeviceDTO,
    @SerializedName("stats") val stats: Map<String, Any>,
    @SerializedName("notify_params") val notifyParams: Map<String, Any>,
    @SerializedName("show_details") val showDetails: ShowDetailsDto?,
) {

    companion object {
        /**
         * notifyParams falls back to an empty map when the waterfall result has none, while
         * showDetails stays null when absent; the waterfall list holds only attempted instances.
         */
        fun from(notificationPayload: NotificationPayload): NotificationPayloadDto = with(notificationPayload) {
            NotificationPayloadDto(
                sessionId = sessionId,
                appInfo = appDetails.toAppInfoDto(),
                sdkInfo = appDetails.toSdkInfoDto(),
                placementId = placementId,
                lifecycleId = waterfallResult.lifecycleId,
                waterfallId = waterfallResult.waterfallId,
                waterfall = waterfallResult.instances.toDto(),
                waterfallPosition = waterfallResult.winnerInstancePosition,
                customEventProperties = CustomEventPropertiesDto.from(waterfallResult.customProperties),
                userProperties = UserPropertiesDto.from(userProperties),
                type = type.value,
                device = DeviceDTO.from(device),
                stats = waterfallResult.stats,
                notifyParams = waterfallResult.notifyParams ?: mapOf(),
                showDetails = showDetails?.toDto(),
            )
        }
    }
}

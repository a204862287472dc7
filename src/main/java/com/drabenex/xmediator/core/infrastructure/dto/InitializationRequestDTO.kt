/*
 * Builds the JSON body of the init call from an InitializationRequest. from converts the user
 * properties, app and sdk blocks, device and app status through their own mappers. It copies test,
 * verbose and placementIds as they are.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.google.gson.annotations.SerializedName

internal data class InitializationRequestDTO(
    @SerializedName("test") val test: Boolean,
    @SerializedName("verbose") val verbose: Boolean,
    @SerializedName("user_properties") val userProperties: Map<String, Any>,
    @SerializedName("placement_ids") val placementIds: Set<String>?,
    @SerializedName("app") val app: AppInfoDto,
    @SerializedName("sdk") val sdk: SdkInfoDto,
    @SerializedName("device") val device: DeviceDTO,
    @SerializedName("app_status") val appStatus: AppStatusDto,
) {
    companion object {
        /**
         * The same appDetails feeds both app and sdk, and a null placementIds stays null rather
         * than becoming an empty set.
         */
        fun from(request: InitializationRequest) = InitializationRequestDTO(
            test = request.test,
            verbose = request.verbose,
            userProperties = UserPropertiesDto.from(request.userProperties),
            placementIds = request.placementIds,
            app = request.appDetails.toAppInfoDto(),
            sdk = request.appDetails.toSdkInfoDto(),
            device = DeviceDTO.from(request.device),
            appStatus = request.appStatus.toDto(),
        )
    }
}

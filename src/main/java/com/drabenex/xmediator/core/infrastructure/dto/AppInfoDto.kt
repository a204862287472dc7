/*
 * Maps AppDetails into the app and sdk JSON blocks that both the init and the waterfall requests
 * send.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.core.AppDetails
import com.google.gson.annotations.SerializedName

internal data class AppInfoDto(
    @SerializedName("app_key") val appKey: String,
    @SerializedName("bundle_id") val bundleId: String,
    @SerializedName("version") val appVersion: String,
)

internal data class SdkInfoDto(
    @SerializedName("os") val os: String,
    @SerializedName("version") val sdkVersion: String,
    @SerializedName("client_version") val clientVersion: String?,
)

internal fun AppDetails.toAppInfoDto() = AppInfoDto(appKey, bundleId, appVersion)

/**
 * Both blocks use the JSON key version: app carries the app's version and sdk carries the SDK
 * version, while clientVersion may be null.
 */
internal fun AppDetails.toSdkInfoDto() = SdkInfoDto(appOS, appSDKVersion, clientVersion)

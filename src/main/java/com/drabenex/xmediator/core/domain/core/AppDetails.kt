package com.drabenex.xmediator.core.domain.core

/**
 * The app and SDK identity sent with the init, waterfall and tracking requests.
 */
data class AppDetails(
    val appKey: String,
    val appOS: String,
    val appSDKVersion: String,
    val bundleId: String,
    val appVersion: String,
    val clientVersion: String?,
)

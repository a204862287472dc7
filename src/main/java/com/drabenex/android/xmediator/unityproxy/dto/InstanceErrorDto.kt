package com.drabenex.android.xmediator.unityproxy.dto

class InstanceErrorDto(
    val type: Int,
    val message: String,
    val adapterErrorCode: Int?,
    val errorName: String?,
    val errorReason: String?,
    val invalidConfigurationKey: String?,
    val skippedReason: String?
)

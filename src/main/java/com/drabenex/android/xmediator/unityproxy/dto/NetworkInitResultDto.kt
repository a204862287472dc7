package com.drabenex.android.xmediator.unityproxy.dto

class NetworkInitResultDto(
    val success: Boolean,
    val name: String,
    val error: InstanceErrorDto?
)

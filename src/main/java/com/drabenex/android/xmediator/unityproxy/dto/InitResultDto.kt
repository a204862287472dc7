package com.drabenex.android.xmediator.unityproxy.dto

class InitResultDto(
    val result: Int,
    val sessionId: String?,
    val error: String?
)

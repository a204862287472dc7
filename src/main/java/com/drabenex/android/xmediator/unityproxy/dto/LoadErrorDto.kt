package com.drabenex.android.xmediator.unityproxy.dto

class LoadErrorDto(
    val type: Int,
    val message: String
)

package com.drabenex.android.xmediator.unityproxy.dto

class PrebidResultDto(
    val status: Int,
    val bidder: String,
    val bid: String?,
    val latency: Long,
    val bidInfo: Map<String, Any>?,
    val bidEcpm: Float?,
    val errorDto: InstanceErrorDto?
)

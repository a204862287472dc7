package com.drabenex.android.xmediator.unityproxy.dto

class InstanceDto(
    val result: Int,
    val id: String,
    val name: String,
    val classname: String,
    val ecpm: Float,
    val latency: Long?,
    val creativeId: String?,
    val error: InstanceErrorDto?
)

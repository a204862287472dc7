package com.drabenex.android.xmediator.unityproxy.dto

class ShowErrorDto(
    val typeId: Int,
    val message: String,
    val adapterCode: Int?,
    val errorName: String?
)

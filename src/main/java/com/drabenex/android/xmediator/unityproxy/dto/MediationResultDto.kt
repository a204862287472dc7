package com.drabenex.android.xmediator.unityproxy.dto

class MediationResultDto(val networks: Array<NetworkInitResultDto>)

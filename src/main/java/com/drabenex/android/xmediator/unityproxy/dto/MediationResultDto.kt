/*
 * Converts the mediation result into an array of per-network init results for Unity.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.initialization.entities.MediationResult

/**
 * Each element is built by toNetworkInitResultDto.
 */
class MediationResultDto(val networks: Array<NetworkInitResultDto>)

/**
 * There is one entry per network, in the same order as networks.
 */
internal fun MediationResult.toMediationResultDto() = MediationResultDto(
    networks = networks
        .map { it.toNetworkInitResultDto() }
        .toTypedArray()
)

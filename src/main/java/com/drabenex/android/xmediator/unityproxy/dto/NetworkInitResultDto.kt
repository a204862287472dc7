/*
 * Maps each network's init outcome to a DTO holding a success flag, the network name and, on
 * failure only, an InstanceErrorDto.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.initialization.entities.NetworkInitResult

/**
 * name is present whether or not the network succeeded.
 */
class NetworkInitResultDto(
    val success: Boolean,
    val name: String,
    val error: InstanceErrorDto?
)

/**
 * Failures reuse the instance error mapping, so their type codes match InstanceErrorDto. Successes
 * have a null error.
 */
internal fun NetworkInitResult.toNetworkInitResultDto(): NetworkInitResultDto = when(this) {
    is NetworkInitResult.Success -> NetworkInitResultDto(
        success = true,
        name = name,
        error = null
    )
    is NetworkInitResult.Failure -> NetworkInitResultDto(
        success = false,
        name = name,
        error = error.toInstanceErrorDto()
    )
}

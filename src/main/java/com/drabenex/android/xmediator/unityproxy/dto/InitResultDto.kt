/*
 * Converts an InitResult into the flat DTO sent to Unity: an int code, a session id only on
 * success, and an error message only on failure.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.initialization.entities.InitResult

class InitResultDto(
    val result: Int,
    val sessionId: String?,
    val error: String?
)

/**
 * Result codes are 0 for success with a session id, 1 for request failed and 2 for re-init. Errors
 * carry their message and a null session id.
 */
internal fun InitResult.toInitResultDto() = when (this) {
    is InitResult.Success -> InitResultDto(
        result = 0,
        sessionId = sessionId,
        error = null
    )
    /**
     * The when has no else branch, so a new InitResult case fails to compile here until it is
     * given a code.
     */
    InitResult.Error.RequestFailed -> InitResultDto(
        result = 1,
        sessionId = null,
        error = InitResult.Error.RequestFailed.message
    )
    InitResult.Error.ReInit -> InitResultDto(
        result = 2,
        sessionId = null,
        error = InitResult.Error.ReInit.message
    )
}

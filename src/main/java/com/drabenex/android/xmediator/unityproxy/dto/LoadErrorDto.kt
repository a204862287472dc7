/*
 * Maps a LoadError to a type code and its message for Unity.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.core.errors.LoadError

class LoadErrorDto(
    val type: Int,
    val message: String
)

internal fun LoadError.toErrorDto() = LoadErrorDto(
    type = toErrorType(),
    message = message
)

/**
 * Codes start at 1: request failed is 1, no fill is 2, already used is 3.
 */
private fun LoadError.toErrorType() = when (this) {
    is LoadError.RequestFailed -> 1
    is LoadError.NoFill -> 2
    /**
     * AlreadyUsed is matched as a single object; the other two are subtypes matched with is.
     */
    LoadError.AlreadyUsed -> 3
}

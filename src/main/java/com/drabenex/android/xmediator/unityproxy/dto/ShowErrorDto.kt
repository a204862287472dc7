/*
 * Maps a ShowError to a fixed type id and its message, plus the adapter code and error name that
 * only ShowFailed carries.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.core.errors.ShowError

class ShowErrorDto(
    val typeId: Int,
    val message: String,
    val adapterCode: Int?,
    val errorName: String?
)

/**
 * adapterCode and errorName are filled only for ShowFailed; every other error leaves both null.
 */
internal fun ShowError.toDto() = ShowErrorDto(
    typeId = toErrorType(),
    message = message,
    adapterCode = (this as? ShowError.ShowFailed)?.adapterCode,
    errorName = (this as? ShowError.ShowFailed)?.errorName
)

/**
 * Callers read these fixed ids, so renumbering one changes what existing codes mean.
 */
private fun ShowError.toErrorType(): Int {
    /**
     * Ids run 0 to 4 in the order listed. ShowFailed is the one case matched with is; the others
     * are single objects.
     */
    return when (this) {
        ShowError.NotRequested -> 0
        ShowError.NoLongerAvailable -> 1
        ShowError.Loading -> 2
        is ShowError.ShowFailed -> 3
        ShowError.AlreadyUsed -> 4
    }
}

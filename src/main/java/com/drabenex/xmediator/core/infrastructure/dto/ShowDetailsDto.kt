/*
 * Maps show details to a serializable record holding the time to show and an optional error code
 * string. Each show error kind gets a fixed code, except ShowFailed, which appends its adapter
 * code and error name.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.core.errors.ShowError
import com.drabenex.xmediator.core.domain.core.errors.ShowError.AlreadyUsed
import com.drabenex.xmediator.core.domain.core.errors.ShowError.Loading
import com.drabenex.xmediator.core.domain.core.errors.ShowError.NoLongerAvailable
import com.drabenex.xmediator.core.domain.core.errors.ShowError.NotRequested
import com.drabenex.xmediator.core.domain.core.errors.ShowError.ShowFailed
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.google.gson.annotations.SerializedName

data class ShowDetailsDto(
    @SerializedName("time_to_show") val timeToShow: Long,
    @SerializedName("show_error") val showError: String?,
)

fun ShowDetails.toDto(): ShowDetailsDto = ShowDetailsDto(timeToShow, showError?.toShowErrorString())

/**
 * Example: ShowFailed with adapter code 5 and error name "timeout" yields "show_failed_5_timeout".
 */
fun ShowError.toShowErrorString(): String = when (this) {
    AlreadyUsed -> "already_used"
    Loading -> "loading"
    NoLongerAvailable -> "no_longer_available"
    NotRequested -> "not_requested"
    is ShowFailed -> "show_failed_${buildNetworkErrorString(adapterCode, errorName)}"
}

/**
 * Joins both parts with an underscore when both are present, otherwise returns whichever one is
 * present, and returns null when neither is.
 */
private fun buildNetworkErrorString(adapterCode: Int?, errorName: String?): String? {
    return when {
        adapterCode != null && errorName != null -> "${adapterCode}_$errorName"
        adapterCode != null -> "$adapterCode"
        else -> errorName
    }
}

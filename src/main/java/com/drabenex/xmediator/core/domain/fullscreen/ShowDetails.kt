package com.drabenex.xmediator.core.domain.fullscreen

import com.drabenex.xmediator.core.domain.core.errors.ShowError

/**
 * Show context of a tracking event: milliseconds from load to show, and the show error if any.
 */
data class ShowDetails(
    val timeToShow: Long,
    val showError: ShowError? = null,
)

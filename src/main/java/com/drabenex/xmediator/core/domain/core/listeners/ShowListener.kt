/*
 * Show callbacks. Fullscreen calls onImpression right after onShowed, in the same network event,
 * passing the load result.
 */
package com.drabenex.xmediator.core.domain.core.listeners

import com.drabenex.xmediator.core.domain.core.errors.ShowError
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult

/**
 * Receives the events of a shown ad.
 */
interface ShowListener {
    fun onShowed()

    fun onFailedToShow(showError: ShowError)

    fun onImpression(loadResult: WaterfallResult)

    fun onClicked()

    fun onDismissed()
}

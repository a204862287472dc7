/*
 * Measures the time from load to show for one waterfall result and attaches it to each impression,
 * impression-error, click and reward event sent to the notifier service. Any event sent before
 * onShow carries 0.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.domain.core.errors.ShowError
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult

internal class AdNotifier(
    private val waterfallResult: WaterfallResult,
    private val notifierService: NotifierService,
    private val getCurrentTime: () -> Long = { System.currentTimeMillis() }
) {
    private var loadTime: Long? = null
    private var timeToShow: Long = 0L

    fun onLoad() {
        loadTime = getCurrentTime()
    }

    fun onShow() {
        val loadTime = loadTime ?: return
        // Stays 0 if onShow runs before onLoad; a load at 1000 and a show at 4500 give 3500.
        timeToShow = getCurrentTime() - loadTime
    }

    fun notifyImpression() {
        notifierService.onImpression(waterfallResult, timeToShow)
    }

    fun notifyImpressionError(showError: ShowError) {
        notifierService.onImpressionError(waterfallResult, timeToShow, showError)
    }

    fun notifyClick() {
        notifierService.onClick(waterfallResult, timeToShow)
    }

    fun notifyEarnedReward() {
        notifierService.onEarnedReward(waterfallResult, timeToShow)
    }
}

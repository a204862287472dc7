/*
 * Builds a fresh AdNotifier for each waterfall result, all sharing one notifier service and the
 * default system clock.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult

internal class AdNotifierProvider(
    private val notifierService: NotifierService,
) {
    fun get(
        waterfallResult: WaterfallResult
    ): AdNotifier {
        return AdNotifier(
            waterfallResult = waterfallResult,
            notifierService = notifierService,
        )
    }
}

/*
 * The callbacks for one load. onPrebiddingFinished has an empty default, so implementers need only
 * the outcome methods. Fullscreen reports prebidding first, then at most one outcome for each
 * accepted load.
 */
package com.drabenex.xmediator.core.domain.core.listeners

import com.drabenex.xmediator.core.domain.core.errors.LoadError
import com.drabenex.xmediator.core.domain.prebid.entities.PrebiddingResults
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult

/**
 * Receives the outcome of an ad load.
 */
interface LoadListener {
    /**
     * Called before the waterfall resolves, with the bids gathered for this load.
     */
    fun onPrebiddingFinished(result: PrebiddingResults) {}

    fun onLoaded(loadResult: WaterfallResult)

    /**
     * loadResult is null when no waterfall was resolved (request failed or ad already used).
     */
    fun onFailedToLoad(loadError: LoadError, loadResult: WaterfallResult?)
}

/*
 * Internal outcome of resolving a waterfall: either an HTTP error, or a WaterfallResult together
 * with extras and an adapter that may be null.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.core.HttpError
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable

internal sealed class ResolveWaterfallResult {
    data class Failure(val httpError: HttpError) : ResolveWaterfallResult()

    data class Success(
        val waterfallResult: WaterfallResult,
        val adapter: Loadable?,
        val extras: Extras,
    ) : ResolveWaterfallResult()
}

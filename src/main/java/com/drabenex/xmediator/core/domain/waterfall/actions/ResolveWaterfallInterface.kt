/*
 * Declares the contract for resolving a waterfall as a suspending invoke operator that takes bid
 * results and custom properties and yields either a failure or a success ResolveWaterfallResult.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.userproperties.CustomProperties
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult

internal interface ResolveWaterfallInterface {
    suspend operator fun invoke(
        bidResults: BidResult,
        customProperties: CustomProperties
    ): Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>
}

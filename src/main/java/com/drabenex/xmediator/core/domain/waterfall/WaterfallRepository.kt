/*
 * Declares a suspending lookup of a Waterfall for a WaterfallRequest, returning an Either that
 * holds an HttpError or the found Waterfall.
 */
package com.drabenex.xmediator.core.domain.waterfall

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.HttpError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall

internal interface WaterfallRepository {
    suspend fun find(waterfallRequest: WaterfallRequest): Either<HttpError, Waterfall>
}

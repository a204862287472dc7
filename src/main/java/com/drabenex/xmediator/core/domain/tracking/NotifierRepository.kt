/*
 * Sends one event with its payload, yielding either an HttpError or Unit.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.HttpError

internal interface NotifierRepository {
    suspend fun notify(
        event: Event,
        payload: NotificationPayload
    ): Either<HttpError, Unit>
}

/*
 * Sends a tracking event to the notifier API. The event is reduced to its name and the payload is
 * turned into a DTO, and the call runs inside handleRequest, so the result is an Either of
 * HttpError or Unit.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.HttpError
import com.drabenex.xmediator.core.domain.tracking.Event
import com.drabenex.xmediator.core.domain.tracking.NotificationPayload
import com.drabenex.xmediator.core.domain.tracking.NotifierRepository
import com.drabenex.xmediator.core.infrastructure.api.NotifierApi
import com.drabenex.xmediator.core.infrastructure.dto.NotificationPayloadDto
import com.drabenex.xmediator.core.infrastructure.dto.eventName
import com.drabenex.xmediator.core.utils.handleRequest

internal class NotifierRepositoryDefault(private val notifierApi: NotifierApi) : NotifierRepository {

    override suspend fun notify(event: Event, payload: NotificationPayload): Either<HttpError, Unit> {
        return handleRequest {
            val eventName = event.eventName()
            val payloadDto = NotificationPayloadDto.from(payload)
            // The API's return value is ignored here.
            notifierApi.notify(eventName, payloadDto)
            // Unit is the success value, so callers learn only whether the call completed, not
            // what the server answered.
            Unit
        }
    }
}

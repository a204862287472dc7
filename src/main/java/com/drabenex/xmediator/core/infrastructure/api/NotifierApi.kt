/*
 * Declares the notification call, which posts a payload to notify/ followed by the event name and
 * reads no response body.
 */
package com.drabenex.xmediator.core.infrastructure.api

import com.drabenex.xmediator.core.infrastructure.dto.NotificationPayloadDto
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Path

internal interface NotifierApi {
    @POST("notify/{event}")
    suspend fun notify(@Path("event") eventName: String, @Body payload: NotificationPayloadDto)
}

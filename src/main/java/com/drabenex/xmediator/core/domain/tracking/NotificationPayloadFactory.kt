/*
 * Builds tracking payloads for one placement and ad type. Placement, type and app details are
 * fixed at construction, while the session id, user properties and device are fetched again on
 * each build. As a result, every payload reflects those values at the moment it is built.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult

internal class NotificationPayloadFactory(
    private val placementId: String,
    private val adType: AdType,
    private val appDetails: AppDetails,
    private val userPropertiesService: UserPropertiesService,
    private val sessionParamsRepository: SessionParamsRepository,
    private val deviceProvider: DeviceProvider,
) {
    /**
     * Suspends while reading the session id and user properties; showDetails is null unless the
     * caller passes it.
     */
    suspend fun build(waterfallResult: WaterfallResult, showDetails: ShowDetails? = null): NotificationPayload {
        return NotificationPayload(
            placementId = placementId,
            sessionId = sessionParamsRepository.getSessionId(),
            appDetails = appDetails,
            waterfallResult = waterfallResult,
            userProperties = userPropertiesService.getAllProperties(),
            type = adType,
            device = deviceProvider.get(),
            showDetails = showDetails,
        )
    }
}

/*
 * Builds the init request from the fixed test, verbose and app settings, plus the user properties
 * and placement ids of one call.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.initialization.entities.InitializationRequest
import com.drabenex.xmediator.core.domain.userproperties.UserProperties
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatusProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider

/**
 * Device and app status are read when each request is built.
 */
internal class InitializationRequestFactory(
    private val test: Boolean,
    private val verbose: Boolean,
    private val appDetails: AppDetails,
    private val deviceProvider: DeviceProvider,
    private val appStatusProvider: AppStatusProvider,
) {
    /**
     * Initialize calls this once per attempt, after applying the settings' user properties, so the
     * properties passed here already hold them. A null placementIds is passed through as it is.
     */
    suspend fun create(userProperties: UserProperties, placementIds: Set<String>?): InitializationRequest =
        InitializationRequest(
            test = test,
            verbose = verbose,
            userProperties = userProperties,
            placementIds = placementIds,
            appDetails = appDetails,
            device = deviceProvider.get(),
            appStatus = appStatusProvider.get(),
        )
}

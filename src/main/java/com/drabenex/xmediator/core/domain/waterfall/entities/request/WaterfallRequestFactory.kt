/*
 * Builds the WaterfallRequest for one placement by merging settings fixed at construction with
 * values read fresh on every call. The constructor fixes the placement, ad type, test and verbose
 * flags, app details and the optional banner size. The caller supplies bid results, custom
 * properties and stats. The session id, device, stats networks, user properties, app status and
 * consent come from the injected repositories and providers.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.tracking.Device
import com.drabenex.xmediator.core.domain.userproperties.CustomProperties
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService

internal class WaterfallRequestFactory(
    private val placementId: String,
    private val adType: AdType,
    private val test: Boolean,
    private val verbose: Boolean,
    private val sessionParamsRepository: SessionParamsRepository,
    private val appDetails: AppDetails,
    private val deviceProvider: DeviceProvider,
    private val statsRepository: StatsRepository,
    private val userPropertiesService: UserPropertiesService,
    private val appStatusProvider: AppStatusProvider,
    private val bannerSize: BannerSize? = null,
    private val consentRepository: CMPEnrichedConsentRepository
) {
    /**
     * Providers are queried again on each call, so requests built at different times can differ in
     * device, app status or consent. The three arguments are copied into the request unchanged,
     * nulls included. Being suspend, build must run inside a coroutine or another suspend
     * function.
     */
    suspend fun build(
        bidResults: BidResult?,
        customProperties: CustomProperties?,
        stats: Map<String, Any>?
    ): WaterfallRequest =
        WaterfallRequest(
            id = sessionParamsRepository.getSessionId(),
            test = test,
            verbose = verbose,
            adType = adType,
            placementId = placementId,
            customProperties = customProperties,
            bidResult = bidResults,
            stats = stats,
            bannerSize = bannerSize,
            appDetails = appDetails,
            device = deviceProvider.get(),
            statsNetworks = statsRepository.getNetworks(),
            userProperties = userPropertiesService.getAllProperties(),
            appStatus = appStatusProvider.get(),
            cmpEnrichedConsent = consentRepository.get()
        )
}

package com.drabenex.xmediator.core.domain.waterfall.entities.request

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.tracking.Device
import com.drabenex.xmediator.core.domain.userproperties.CustomProperties
import com.drabenex.xmediator.core.domain.userproperties.UserProperties

/**
 * id is the session id. statsNetworks maps each initialized network to its init time in ms.
 */
internal data class WaterfallRequest(
    val id: String,
    val test: Boolean,
    val verbose: Boolean,
    val adType: AdType,
    val placementId: String,
    val customProperties: CustomProperties?,
    val bidResult: BidResult?,
    val stats: Map<String, Any>?,
    val bannerSize: BannerSize?,
    val appDetails: AppDetails,
    val device: Device,
    val statsNetworks: Map<String, Long>,
    val userProperties: UserProperties,
    val appStatus: AppStatus,
    val cmpEnrichedConsent: CMPEnrichedConsent?,
)

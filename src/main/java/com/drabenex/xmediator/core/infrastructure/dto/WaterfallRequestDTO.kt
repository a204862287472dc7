/*
 * Builds the JSON body of the waterfall call from a WaterfallRequest. from copies the plain fields
 * and turns the ad type into its wire value. It converts app details, device, user properties, app
 * status and consent through their mappers. The optional BidResult is split into the successful
 * prebids and the full list of results; banner size keeps only width and height.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.waterfall.entities.request.Prebid
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequest
import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * prebids are the successful bids the backend places among the instances; prebid_results report
 * every bid attempt, failed ones included.
 */
internal data class WaterfallRequestDTO(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("test") val test: Boolean,
    @SerializedName("verbose") val verbose: Boolean,
    @SerializedName("ad_type") val adType: String,
    @SerializedName("placement_id") val placementId: String,
    @SerializedName("custom_properties") val customProperties: Map<String, Any>?,
    @SerializedName("prebids") val prebids: List<WaterfallPrebidDTO>,
    @SerializedName("prebid_results") val prebidResults: List<PrebidDTO>,
    @SerializedName("stats") val stats: Map<String, Any>?,
    @SerializedName("banner_size") val bannerSize: BannerSizeDTO?,
    @SerializedName("app") val app: AppInfoDto,
    @SerializedName("sdk") val sdk: SdkInfoDto,
    @SerializedName("device") val device: DeviceDTO,
    @SerializedName("stats_networks") val statsNetworks: Map<String, Long>,
    @SerializedName("user_properties") val userProperties: Map<String, Any>,
    @SerializedName("app_status") val appStatus: AppStatusDto,
    @SerializedName("consent") val consent: ConsentDTO?,
) {
    companion object {
        /**
         * A null bidResult gives empty prebids and prebid_results lists, not nulls, while a null
         * bannerSize or consent stays null. adType goes out as its value, so AdType.REWARDED
         * becomes "rewarded".
         */
        fun from(request: WaterfallRequest) = WaterfallRequestDTO(
            sessionId = request.id,
            test = request.test,
            verbose = request.verbose,
            adType = request.adType.value,
            placementId = request.placementId,
            customProperties = request.customProperties?.let { CustomEventPropertiesDto.from(it) },
            prebids = request.bidResult?.getPrebids().orEmpty().map { WaterfallPrebidDTO.from(it) },
            prebidResults = request.bidResult?.toPrebidResults().orEmpty(),
            stats = request.stats,
            bannerSize = request.bannerSize?.let { BannerSizeDTO(it.width, it.height) },
            app = request.appDetails.toAppInfoDto(),
            sdk = request.appDetails.toSdkInfoDto(),
            device = DeviceDTO.from(request.device),
            statsNetworks = request.statsNetworks,
            userProperties = UserPropertiesDto.from(request.userProperties),
            appStatus = request.appStatus.toDto(),
            consent = request.cmpEnrichedConsent?.let { ConsentDTO.from(it) },
        )

        /**
         * Server results come first, then client results, each converted with PrebidDTO.from; with
         * two server results and one client result, the list holds three entries in that order.
         */
        private fun BidResult.toPrebidResults() =
            serverBidResults.map { PrebidDTO.from(it) } + clientBidResults.map { PrebidDTO.from(it) }
    }
}

// id is the bidder's partner id; a client bid's params stay on the device under bid_identifier.
internal data class WaterfallPrebidDTO(
    @SerializedName("id") val id: String,
    @SerializedName("bid_identifier") val bidIdentifier: String?,
    @SerializedName("params") val params: Map<String, String>,
    @SerializedName("response_id") val responseId: String?,
    @SerializedName("ecpm") val ecpm: Float?,
    @SerializedName("bid_type") val bidType: String?,
) {
    companion object {
        fun from(prebid: Prebid) = WaterfallPrebidDTO(
            id = prebid.bidderPlacementId,
            bidIdentifier = prebid.bidIdentifier,
            params = prebid.params,
            responseId = prebid.responseId,
            ecpm = prebid.ecpm,
            bidType = prebid.adType?.name?.lowercase(Locale.US),
        )
    }
}

internal data class BannerSizeDTO(
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int,
)

// Unstated consent values are null and left out of the JSON.
internal data class ConsentDTO(
    @SerializedName("has_user_consent") val hasUserConsent: Boolean?,
    @SerializedName("do_not_sell") val doNotSell: Boolean?,
    @SerializedName("tc_string") val tcString: String?,
    @SerializedName("gdpr_applies") val gdprApplies: Boolean?,
    @SerializedName("us_privacy_string") val usPrivacyString: String?,
) {
    companion object {
        /**
         * with makes the names resolve to consent's properties. The arguments are positional and
         * three of them are Boolean?, so swapping two of those still compiles while sending the
         * wrong values.
         */
        fun from(consent: CMPEnrichedConsent) = with(consent) {
            ConsentDTO(hasUserConsent, doNotSell, tcString, gdprApplies, usPrivacyString)
        }
    }
}

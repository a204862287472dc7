/*
 * Bridges the mediation layer to the IronSource SDK in demand-only mode for interstitial and
 * rewarded ads, and exposes a bidding token as a server bidder. Initialization parses the raw
 * params, applies consent and do-not-sell flags, starts the SDK, and then records the parsed
 * params in initOrchestrator, which isInitialized consults afterwards. Adapter creation re-applies
 * only the consent flag, parses load params and wraps them in a format-specific adapter. Banner
 * creation is passed straight to the interface's default.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.ironsource.mediationsdk.IronSource
import java.lang.ref.WeakReference

class XMediatorIronSourceMediationNetwork : ServerBidderNetwork {

    /**
     * Shared by isInitialized and initialize: initialize records the params it used here, and
     * isInitialized asks it about new params, so the two calls see the same state.
     */
    private val initOrchestrator = SingleInit()

    override suspend fun createBannerAdapter(
        size: BannerSize,
        params: Map<String, Any?>?,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> =
        super.createBannerAdapter(size, params, application, activityWeakReference)

    /**
     * Invalid params are returned as the parse error; only valid params reach initOrchestrator.
     */
    override suspend fun isInitialized(
        params: Map<String, Any?>?,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> =
        when (val initParams = IronSourceInitParams.createFrom(params as Map<String, String>?)) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> initOrchestrator.isInitializedFor(initParams.value)
        }

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // Runs before parsing, so the consent and do-not-sell flags are applied even when the
        // params later fail to parse.
        setupConsentBeforeInit(params)

        return when (val initParams = IronSourceInitParams.createFrom(params as Map<String, String>?)) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> {
                val value = initParams.value

                // The mediation type is set before initISDemandOnly, so it is already in place
                // when the SDK starts.
                IronSource.setMediationType(getMediationName())

                // Only the interstitial and rewarded video units are started here. Success is
                // returned right after this call, without waiting for an SDK callback.
                IronSource.initISDemandOnly(
                    applicationContext,
                    value.appKey,
                    IronSource.AD_UNIT.INTERSTITIAL,
                    IronSource.AD_UNIT.REWARDED_VIDEO
                )

                // The params are recorded only after the SDK init call, so an invalid config never
                // changes what isInitialized compares against.
                initOrchestrator.wasInitializedWith(value)

                success(Unit)
            }
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // Only consent is re-applied at load time; the do-not-sell flag is sent only during
        // initialize.
        setupConsentAfterInit(params)
        val loadParams = params as? Map<String, String> ?: emptyMap()
        return when (val result = IronSourceLoadParams.createFrom(loadParams)) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(IronSourceInterstitialAdapter(activityWeakReference, result.value))
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        setupConsentAfterInit(params)
        val loadParams = params as? Map<String, String> ?: emptyMap()

        return when (val result = IronSourceLoadParams.createFrom(loadParams)) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(IronSourceRewardedAdapter(activityWeakReference, result.value))
        }
    }

    /**
     * The bidding data becomes the "buyer_uid" server param. For example, a token "t1" yields
     * {"buyer_uid": "t1"}, while a null, empty or whitespace-only token yields an Initialization
     * error, so no empty id reaches the bid request.
     */
    override fun createServerParams(): Either<AdapterLoadError, Map<String, String>> {
        val buyerId = IronSource.getISDemandOnlyBiddingData()

        return if (!buyerId.isNullOrBlank()) {
            success(mapOf("buyer_uid" to buyerId))
        } else {
            error(AdapterLoadError.Initialization)
        }
    }

    private fun setupConsentBeforeInit(params: Map<String, Any?>) {
        setHasUserConsent(params)
        setDoNotSell(params)
    }

    private fun setupConsentAfterInit(params: Map<String, Any?>) {
        setHasUserConsent(params)
    }

    /**
     * The value is applied only when it is a Boolean. A missing key, or a value such as the string
     * "true", leaves the SDK consent setting as it was.
     */
    private fun setHasUserConsent(params: Map<String, Any?>) {
        (params["com_drabenex_xmediator_has_user_consent"] as? Boolean)?.let { hasUserConsent ->
            IronSource.setConsent(hasUserConsent)
        }
    }

    /**
     * The Boolean is sent as the metadata strings "true" or "false". Non-Boolean values are
     * ignored.
     */
    private fun setDoNotSell(params: Map<String, Any?>) {
        (params["com_drabenex_xmediator_do_not_sell"] as? Boolean)?.let { isDoNotSell ->
            IronSource.setMetaData("do_not_sell", if (isDoNotSell) "true" else "false")
        }
    }

    private fun getMediationName() = "XMediator_7.2.3.1.1"
}

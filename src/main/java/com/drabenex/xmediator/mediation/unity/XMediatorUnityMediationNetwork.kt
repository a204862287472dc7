/*
 * Bridges the mediation layer to Unity Ads. Initialization parses UnityInitParams, runs
 * InitAction, and only on success records the params in initOrchestrator. isInitialized then
 * checks new params against that record. Interstitial and rewarded requests both produce
 * UnityFullscreenAdapter, and banners produce UnityBannerAdapter. Each adapter factory casts the
 * params to a string map, uses an empty map for null, and passes any UnityLoadParams parse error
 * straight back.
 */
package com.drabenex.xmediator.mediation.unity

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.unity.utils.InitAction
import java.lang.ref.WeakReference

class XMediatorUnityMediationNetwork : MediationNetwork {

    private val initOrchestrator = SingleInit()

    /**
     * A null params map fails parsing with InvalidConfiguration before initOrchestrator is
     * consulted.
     */
    override suspend fun isInitialized(
        params: Map<String, Any?>?,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> =
        when (val initParams = UnityInitParams.createFrom(params as Map<String, String>?)) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> initOrchestrator.isInitializedFor(initParams.value)
        }

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // An early return keeps the parse error from reaching InitAction, so no SDK init is
        // attempted with bad params.
        val initParams = when (val result = UnityInitParams.createFrom(params as Map<String, String>?)) {
            is Either.Error -> return error(result.error)
            is Either.Success -> result.value
        }

        return when (val initResult = InitAction().initialize(applicationContext, initParams)) {
            is Either.Error -> error(initResult.error)
            is Either.Success -> {
                // Recorded only after InitAction succeeds. A failed init leaves the previous game
                // id, or none, as the reference for isInitialized, so a retry with another game id
                // is not rejected because of a failed attempt.
                initOrchestrator.wasInitializedWith(initParams)
                success(initResult.value)
            }
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // params is non-null here, so the empty-map fallback only applies when the value is not a
        // Map at all.
        val loadParams = params as? Map<String, String> ?: emptyMap()

        return when (val result = UnityLoadParams.createFrom(loadParams)) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(UnityFullscreenAdapter(result.value))
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        val loadParams = params as? Map<String, String> ?: emptyMap()

        // The rewarded path builds the same UnityFullscreenAdapter type as the interstitial path.
        return when (val result = UnityLoadParams.createFrom(loadParams)) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(UnityFullscreenAdapter(result.value))
        }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>?,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        // Banner params may be null. They become an empty map, so UnityLoadParams still runs and
        // decides whether the missing keys are an error.
        val loadParams = params as? Map<String, String> ?: emptyMap()

        return when (val result = UnityLoadParams.createFrom(loadParams)) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(UnityBannerAdapter(bannerSize, result.value, activityWeakReference))
        }
    }
}

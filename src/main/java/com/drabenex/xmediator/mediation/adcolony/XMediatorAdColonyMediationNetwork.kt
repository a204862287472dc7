/*
 * Plugs the AdColony SDK into the mediation core. It checks raw parameter maps and turns them into
 * typed init and load params, configures the SDK, and builds interstitial, rewarded and banner
 * adapters from zone load params. Init state lives in one SingleInit owned by the network
 * instance. After a first configure succeeds, each later initialize merges the new params into the
 * last recorded set before configuring again, and isInitialized asks that same object whether the
 * given params are covered. Failures come back as Either errors instead of exceptions.
 */
package com.drabenex.xmediator.mediation.adcolony

import android.app.Activity
import android.app.Application
import android.content.Context
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAppOptions
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import java.lang.ref.WeakReference

class XMediatorAdColonyMediationNetwork : MediationNetwork {

    /**
     * Shared by isInitialized and initialize; it is told about each successful configure and
     * exposes the last params it recorded through lastInitParams.
     */
    private val initOrchestrator = SingleInit()

    override suspend fun isInitialized(
        params: Map<String, Any?>?,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> {
        // A null map is treated as empty, so any rejection comes from createFrom rather than from
        // a null check.
        return when (val initParams = AdColonyInitParams.createFrom(params.orEmpty())) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> initOrchestrator.isInitializedFor(initParams.value)
        }
    }

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // AdColony.configure needs an Application; past this check applicationContext is one.
        if (applicationContext !is Application) {
            return error(AdapterLoadError.RequestFailed(message = "MISSING_APPLICATION_CONTEXT"))
        }
        return when (val initParams = AdColonyInitParams.createFrom(params)) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> {
                // On the first call there are no earlier params, so the parsed ones are used as
                // they are. Later calls merge them into the earlier set, and a merge error ends
                // the call before the SDK is touched.
                val mergedInitParams =
                    initOrchestrator.lastInitParams?.merge(initParams.value)
                        ?: success(initParams.value)

                when (mergedInitParams) {
                    is Either.Error -> error(mergedInitParams.error)
                    is Either.Success -> {
                        val options = AdColonyAppOptions()
                            .setTestModeEnabled(mergedInitParams.value.test).applyConsent(mergedInitParams.value)

                        // The spread passes every merged zone id to configure. Only a true result
                        // is recorded, so a failed configure leaves the orchestrator's earlier
                        // state unchanged.
                        if (AdColony.configure(
                                applicationContext,
                                options,
                                mergedInitParams.value.appId,
                                *mergedInitParams.value.zoneIds.toTypedArray()
                            )
                        ) {
                            initOrchestrator.wasInitializedWith(mergedInitParams.value)
                            success(Unit)
                        } else {
                            error(AdapterLoadError.Initialization)
                        }
                    }
                }
            }
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        val rawLoadParams = (params.takeIf { it is Map<*, *> } ?: mapOf<String, String>()) as Map<String, String>

        // A parsing error is passed through unchanged, and creating the adapter makes no SDK call.
        return when (val loadParams = AdColonyLoadParams.createFrom(rawLoadParams)) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> success(AdColonyFullscreenAdapter(loadParams.value))
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        val rawLoadParams = (params.takeIf { it is Map<*, *> } ?: mapOf<String, String>()) as Map<String, String>

        // Uses the same AdColonyFullscreenAdapter as interstitials; only the declared return type
        // differs.
        return when (val loadParams = AdColonyLoadParams.createFrom(rawLoadParams)) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> success(AdColonyFullscreenAdapter(loadParams.value))
        }
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>?,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        // Here params may be null, and then it falls back to an empty map before parsing.
        val rawLoadParams = (params.takeIf { it is Map<*, *> } ?: mapOf<String, String>()) as Map<String, String>

        return when (val loadParams = AdColonyLoadParams.createFrom(rawLoadParams)) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> success(AdColonyBannerAdapter(loadParams.value, bannerSize))
        }
    }
}

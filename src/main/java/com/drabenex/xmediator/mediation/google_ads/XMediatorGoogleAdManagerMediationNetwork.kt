/*
 * Starts Google Mobile Ads and creates Ad Manager adapters. The only state is the initialized
 * flag, set after the SDK's completion callback; isInitialized ignores its params and reports that
 * flag. The adapter factories do not check the flag. They only parse the params and name a
 * GoogleLogger after the format and ad unit.
 */
package com.drabenex.xmediator.mediation.google_ads

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.google_ads.dfp.GoogleAdManagerInterstitialAdapter
import com.drabenex.xmediator.mediation.google_ads.dfp.GoogleAdManagerRewardedAdapter
import com.drabenex.xmediator.mediation.google_ads.utils.GoogleLogger
import com.google.android.gms.ads.MobileAds
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Google Ad Manager entry point: initializes the Mobile Ads SDK (it takes no params) and builds the
 * interstitial and rewarded adapters from each placement's params.
 */
class XMediatorGoogleAdManagerMediationNetwork : MediationNetwork {

    /**
     * Volatile, so a write in initialize is seen by later isInitialized calls on other threads.
     */
    @Volatile
    private var initialized = false

    override suspend fun isInitialized(
        params: Map<String, Any?>?,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> = success(initialized)

    /**
     * params and the activity are unused; each call runs MobileAds.initialize again and waits for
     * it.
     */
    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // Waits for the SDK's completion callback.
        suspendCancellableCoroutine { continuation ->
            MobileAds.initialize(applicationContext) { continuation.resume(Unit) }
        }
        // Reached only after the callback resumes, so a cancelled wait leaves the flag false.
        initialized = true
        return success(Unit)
    }

    /**
     * Parse errors such as a blank adunit_id come back as the adapter error; e.g. adunit_id
     * "unit-a" gives the logger "DFP Interstitial unit-a".
     */
    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> =
        when (val loadParams = GoogleLoadParams.createFrom(params)) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> success(
                GoogleAdManagerInterstitialAdapter(
                    loadParams.value,
                    application,
                    GoogleLogger("DFP Interstitial ${loadParams.value.adunitId}"),
                    activityWeakReference
                )
            )
        }

    /**
     * Mirrors the interstitial factory, with a rewarded adapter and a "DFP Rewarded" logger name.
     */
    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> =
        when (val loadParams = GoogleLoadParams.createFrom(params)) {
            is Either.Error -> error(loadParams.error)
            is Either.Success -> success(
                GoogleAdManagerRewardedAdapter(
                    loadParams.value,
                    application,
                    GoogleLogger("DFP Rewarded ${loadParams.value.adunitId}"),
                    activityWeakReference
                )
            )
        }
}

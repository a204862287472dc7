/*
 * Interface each ad network implements so the SDK can check and run its initialization and create
 * its interstitial, rewarded and banner adapters. Every call suspends and returns an Either whose
 * error side is an AdapterLoadError.
 */
package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import java.lang.ref.WeakReference

/**
 * One ad network: found by class name, initialized from the partner params, and the factory of
 * its adapters.
 */
interface MediationNetwork {

    /**
     * params may be null here. The Boolean tells whether the network is already initialized, and
     * an error means the check itself failed.
     */
    suspend fun isInitialized(
        params: Map<String, Any?>?,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean>

    /**
     * Gets the application context and a weak reference to the activity, so the network can start
     * without holding the activity.
     */
    suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit>

    /**
     * Builds an adapter that is not loaded yet. AdapterLoader sets its listener and calls load
     * afterwards.
     */
    suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter>

    /**
     * Same contract as for interstitials. The result also exposes rewardListener for the reward
     * callback.
     */
    suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter>

    // Networks without banners keep this default.
    suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>?,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> = error(AdapterLoadError.UnsupportedType)
}

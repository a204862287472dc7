/*
 * Adapts a Google Ad Manager rewarded ad to the mediation RewardedAdapter contract. onLoad sends
 * an AdManagerAdRequest, carrying custom targeting, the request agent and consent, to
 * RewardedAd.load. The load callback keeps the resulting ad in rewardedAd, which isReady, onShowed
 * and onDestroy all read or reset. At show time two listeners are wired. The full-screen callback
 * reports display lifecycle events, and a separate reward listener reports the earned reward. Both
 * report through the notify…OrLog helpers.
 */
package com.drabenex.xmediator.mediation.google_ads.dfp

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.google_ads.GoogleLoadParams
import com.drabenex.xmediator.mediation.google_ads.addConsent
import com.drabenex.xmediator.mediation.google_ads.addCustomTargeting
import com.drabenex.xmediator.mediation.google_ads.utils.GoogleLogger
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnClickedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnDismissedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnEarnRewardOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToLoadOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToShowOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnLoadedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnNetworkImpressionOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnShowedOrLog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.safedk.android.internal.special.SpecialsBridge

import java.lang.ref.WeakReference

class GoogleAdManagerRewardedAdapter(
    internal val loadParams: GoogleLoadParams,
    private val applicationContext: Context,
    private val logger: GoogleLogger,
    private val activityWeakReference: WeakReference<Activity>,
) : RewardedAdapter() {

    /**
     * Becomes non-null only in onAdLoaded and returns to null only in onDestroy. A shown or
     * dismissed ad stays referenced, so readiness does not drop after a show.
     */
    private var rewardedAd: RewardedAd? = null

    override fun isReady(): Boolean {
        val isReady = rewardedAd != null
        logger.debug { "Adapter isReady() called - Result $isReady" }
        return isReady
    }

    override fun onLoad() {
        logger.debug { "Loading ad" }
        // The activity is reached only through the WeakReference handed to addConsent, so building
        // the request never holds a strong reference to it.
        val request = AdManagerAdRequest
            .Builder()
            .addCustomTargeting(loadParams.customTargeting)
            .setRequestAgent("XMediator")
            .addConsent(activityWeakReference, loadParams.consentConfiguration)
            .build()
        // The request is an AdManagerAdRequest even though it goes to RewardedAd.load. The result
        // arrives later on the listener created here, not as a return value.
        RewardedAd.load(applicationContext, loadParams.adunitId, request, loadListener())
    }

    override fun onShowed(activity: Activity) {
        logger.debug { "Show ad" }
        // The lifecycle callback must be set before the show call so that the showed and
        // impression events are not missed. When rewardedAd is null, both safe calls are skipped
        // and nothing is reported.
        rewardedAd?.fullScreenContentCallback = presentListener()
        rewardedAd?.let {
            // The reward listener is created per show and passed with the ad and activity. A
            // reward is therefore reported only for shows started through this method.
            SpecialsBridge.rewardedAdShow(it, activity, rewardListener())
        }
    }

    override fun onDestroy() {
        logger.debug { "Adapter onDestroy() called - Setting DFP Rewarded ad to null" }
        // Clearing the reference makes isReady false and turns any later onShowed into a no-op.
        rewardedAd = null
    }

    private fun loadListener() = object : RewardedAdLoadCallback() {

        override fun onAdLoaded(rewardedAd: RewardedAd) {
            // The ad is assigned before notifying, so a caller reacting to the loaded event
            // already sees isReady as true.
            this@GoogleAdManagerRewardedAdapter.rewardedAd = rewardedAd
            logger.info { "Ad was loaded successfully - AdProgLoadParam: $rewardedAd}" }
            this@GoogleAdManagerRewardedAdapter.notifyOnLoadedOrLog(logger = logger)
        }

        override fun onAdFailedToLoad(adError: LoadAdError) {
            logger.info { "Ad Fail to load. ${adError.toLoggingType(this@GoogleAdManagerRewardedAdapter)}" }
            // The code and message are copied into RequestFailed. A previously loaded ad, if any,
            // remains stored.
            this@GoogleAdManagerRewardedAdapter.notifyOnFailedToLoadOrLog(
                AdapterLoadError.RequestFailed(adError.code, errorMessage = adError.message),
                logger
            )
        }
    }

    private fun presentListener() = object : FullScreenContentCallback() {

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            logger.error { "Show ad error: xMediatorError: ${adError.code}, message: ${adError.message}" }
            // ShowFailed carries only the SDK code; the message is visible only in the error log.
            this@GoogleAdManagerRewardedAdapter.notifyOnFailedToShowOrLog(
                AdapterShowError.ShowFailed(adError.code),
                logger
            )
        }

        override fun onAdShowedFullScreenContent() {
            logger.debug { "Ad showed fullscreen content" }
            this@GoogleAdManagerRewardedAdapter.notifyOnShowedOrLog(logger = logger)
        }

        override fun onAdImpression() {
            logger.debug { "Ad impression callback" }
            this@GoogleAdManagerRewardedAdapter.notifyOnNetworkImpressionOrLog(logger = logger)
        }

        override fun onAdClicked() {
            logger.debug { "Ad clicked!" }
            this@GoogleAdManagerRewardedAdapter.notifyOnClickedOrLog(logger = logger)
        }

        override fun onAdDismissedFullScreenContent() {
            logger.debug { "Dismissed" }
            this@GoogleAdManagerRewardedAdapter.notifyOnDismissedOrLog(logger = logger)
        }
    }

    /**
     * The reward amount and type passed to this listener are ignored. Only the fact that a reward
     * was earned is reported.
     */
    private fun rewardListener() = OnUserEarnedRewardListener {
        logger.debug { "User rewarded" }
        this@GoogleAdManagerRewardedAdapter.notifyOnEarnRewardOrLog(logger = logger)
    }
}

/*
 * Adapts a Google Ad Manager interstitial to the mediation InterstitialAdapter contract. onLoad
 * builds an AdManagerAdRequest from the load params and starts an asynchronous load. The load
 * callback stores the returned ad in interstitialAd and reports success or failure through the
 * notify…OrLog helpers. That stored ad is the only state shared between calls: isReady checks it,
 * onShowed attaches the full-screen callback and hands it to SpecialsBridge, and onDestroy clears
 * it. A load must succeed before onShowed has any effect.
 */
package com.drabenex.xmediator.mediation.google_ads.dfp

import android.app.Activity
import android.content.Context

import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.mediation.google_ads.GoogleLoadParams
import com.drabenex.xmediator.mediation.google_ads.addConsent
import com.drabenex.xmediator.mediation.google_ads.addCustomTargeting
import com.drabenex.xmediator.mediation.google_ads.utils.GoogleLogger
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnClickedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnDismissedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToLoadOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnFailedToShowOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnLoadedOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnNetworkImpressionOrLog
import com.drabenex.xmediator.mediation.google_ads.utils.notifyOnShowedOrLog
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.safedk.android.internal.special.SpecialsBridge

import java.lang.ref.WeakReference

class GoogleAdManagerInterstitialAdapter(
    internal val loadParams: GoogleLoadParams,
    private val applicationContext: Context,
    private val logger: GoogleLogger,
    private val activityWeakReference: WeakReference<Activity>,
) : InterstitialAdapter() {

    /**
     * Set only by the load callback and cleared only by onDestroy. Showing or dismissing the ad
     * leaves it in place, so isReady stays true after a show.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun isReady(): Boolean {
        val isReady = interstitialAd != null
        logger.debug { "Adapter isReady() called - Result: $isReady" }
        return isReady
    }

    override fun onLoad() {
        logger.debug { "Loading ad" }
        // The activity is passed only through its WeakReference, so building the request does not
        // hold it; addConsent receives it together with the consent configuration.
        val adRequest = AdManagerAdRequest
            .Builder()
            .addCustomTargeting(loadParams.customTargeting)
            .setRequestAgent("XMediator")
            .addConsent(activityWeakReference, loadParams.consentConfiguration)
            .build()

        // The load is asynchronous, so this returns before either loadListener callback fires.
        // Each call creates a new listener object.
        AdManagerInterstitialAd.load(applicationContext, loadParams.adunitId, adRequest, loadListener())
    }

    override fun onShowed(activity: Activity) {
        logger.debug { "Show ad" }
        // The callback is attached before the ad is handed over so that the showed, impression,
        // click, dismiss and failed-to-show events reach this adapter. If nothing is loaded, both
        // safe calls skip and no event is reported.
        interstitialAd?.fullScreenContentCallback = presentListener()
        interstitialAd?.let {
            SpecialsBridge.interstitialAdShow(it, activity)
        }
    }

    override fun onDestroy() {
        logger.debug { "Adapter onDestroy() called - Setting DFP Interstitial ad to null" }
        // After this, isReady returns false and onShowed does nothing until another load succeeds.
        interstitialAd = null
    }

    private fun loadListener() = object : InterstitialAdLoadCallback() {

        override fun onAdLoaded(interstitialAd: InterstitialAd) {
            // The ad is stored before the loaded notification, so isReady already returns true
            // when that notification is delivered.
            this@GoogleAdManagerInterstitialAdapter.interstitialAd = interstitialAd
            logger.info { "Ad was loaded successfully - AdProgLoadParam: $interstitialAd" }
            this@GoogleAdManagerInterstitialAdapter.notifyOnLoadedOrLog(logger = logger)
        }

        override fun onAdFailedToLoad(error: LoadAdError) {
            logger.info { "Ad Fail to load. ${error.toLoggingType(this@GoogleAdManagerInterstitialAdapter)}" }
            // The SDK's numeric code and message go into RequestFailed. An ad stored by an earlier
            // load is not cleared here.
            this@GoogleAdManagerInterstitialAdapter.notifyOnFailedToLoadOrLog(
                AdapterLoadError.RequestFailed(error.code, errorMessage = error.message),
                logger = logger
            )
        }
    }

    private fun presentListener() = object : FullScreenContentCallback() {

        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
            logger.error { "Show ad error: xMediatorError: ${adError.code}, message: ${adError.message}" }
            // Only the code is forwarded in ShowFailed; the message appears in the log line above.
            this@GoogleAdManagerInterstitialAdapter.notifyOnFailedToShowOrLog(
                AdapterShowError.ShowFailed(adError.code),
                logger = logger
            )
        }

        override fun onAdClicked() {
            logger.debug { "Ad clicked!" }
            this@GoogleAdManagerInterstitialAdapter.notifyOnClickedOrLog(logger = logger)
        }

        override fun onAdImpression() {
            logger.debug { "Ad impression callback" }
            this@GoogleAdManagerInterstitialAdapter.notifyOnNetworkImpressionOrLog(logger = logger)
        }

        override fun onAdDismissedFullScreenContent() {
            logger.debug { "Dismissed" }
            this@GoogleAdManagerInterstitialAdapter.notifyOnDismissedOrLog(logger = logger)
        }

        override fun onAdShowedFullScreenContent() {
            logger.debug { "Ad showed fullscreen content" }
            this@GoogleAdManagerInterstitialAdapter.notifyOnShowedOrLog(logger = logger)
        }
    }
}

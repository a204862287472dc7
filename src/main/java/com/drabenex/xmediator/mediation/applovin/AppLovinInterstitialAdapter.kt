/*
 * Loads and shows AppLovin interstitials per zone through a PreloadedAds store kept in the
 * companion object, so every adapter instance sees the same queued ads and in-use marks. onLoad
 * first claims the zone and loads only if that claim succeeds. performLoad then reuses a queued ad
 * or requests one from the SDK, and LoadListener enqueues the ad it receives. onShowed dequeues an
 * ad and shows it in a new dialog whose events PresentListener forwards. onDestroy releases the
 * claim if this instance took it.
 */
package com.drabenex.xmediator.mediation.applovin

import android.app.Activity
import android.content.Context
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinSdk
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.mediation.applovin.utils.PreloadedAds
import java.lang.ref.WeakReference

class AppLovinInterstitialAdapter(
    private val applicationContext: Context,
    private val appLovinSdk: AppLovinSdk,
    private val loadParams: AppLovinLoadParams
) : InterstitialAdapter() {

    companion object {
        private val preloadedAds = PreloadedAds()
    }

    /**
     * True only after this instance's setInUse call succeeded and before a failed load, so
     * onDestroy releases the zone only on behalf of the adapter that claimed it.
     */
    private var wasAdded: Boolean = false

    override fun isReady(): Boolean {
        // Checks the shared queue, so an ad that another adapter loaded for the same zone also
        // counts as ready.
        return preloadedAds.hasAd(loadParams.zoneId)
    }

    override fun onLoad() {
        wasAdded = preloadedAds.setInUse(loadParams.zoneId)
        if (wasAdded) {
            performLoad()
        } else {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = "ALREADY_LOADED"))
        }
    }

    override fun onShowed(activity: Activity) {
        // Dequeuing removes the ad, so a second show on this zone finds nothing unless another ad
        // was queued, and reports NO_LONGER_AVAILABLE.
        val ad = preloadedAds.dequeueAd(loadParams.zoneId)
        if (ad != null) {
            showAndRender(ad)
        } else {
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    message = "NO_LONGER_AVAILABLE"
                )
            )
        }
    }

    private fun performLoad() {
        // An ad already queued for the zone counts as loaded without a new SDK request.
        if (preloadedAds.hasAd(loadParams.zoneId)) {
            loadListener?.onLoaded()
        } else {
            appLovinSdk.adService.loadNextAdForZoneId(loadParams.zoneId, LoadListener())
        }
    }

    override fun onDestroy() {
        if (wasAdded) {
            preloadedAds.setNotInUse(loadParams.zoneId)
        }
    }

    private fun showAndRender(appLovinAd: AppLovinAd?) {
        val presentListener = PresentListener(this)
        // Each show builds a new dialog bound to the application context, not to the activity
        // passed to onShowed.
        val dialog = AppLovinInterstitialAd.create(appLovinSdk, applicationContext)
        dialog.setAdDisplayListener(presentListener)
        dialog.setAdClickListener(presentListener)

        dialog.showAndRender(appLovinAd)
    }

    inner class LoadListener : AppLovinAdLoadListener {

        override fun adReceived(appLovinAd: AppLovinAd) {
            preloadedAds.enqueueAd(loadParams.zoneId, appLovinAd)
            loadListener?.onLoaded()
        }

        override fun failedToReceiveAd(errorCode: Int) {
            // The core drops a failed adapter without destroying it, so the claim is released here.
            preloadedAds.setNotInUse(loadParams.zoneId)
            wasAdded = false
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorCode = errorCode))
        }
    }

    class PresentListener(adapter: AppLovinInterstitialAdapter) :
        AppLovinAdDisplayListener, AppLovinAdClickListener {
        /**
         * Held weakly so the SDK's references to this listener do not keep the adapter alive;
         * events that arrive after the adapter is collected are dropped.
         */
        private val weakAdapter = WeakReference(adapter)

        private fun getAdapter(): AppLovinInterstitialAdapter? {
            return weakAdapter.get()
        }

        override fun adDisplayed(ad: AppLovinAd) {
            getAdapter()?.showListener?.onShowed()
        }

        override fun adHidden(ad: AppLovinAd) {
            getAdapter()?.showListener?.onDismissed()
        }

        override fun adClicked(ad: AppLovinAd?) {
            getAdapter()?.showListener?.onClicked()
        }
    }
}

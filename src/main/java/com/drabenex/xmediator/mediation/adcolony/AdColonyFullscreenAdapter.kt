/*
 * Drives AdColony interstitial ads through the RewardedAdapter lifecycle. onLoad requests an
 * interstitial, and the listener keeps the filled ad and reports either load success or NO_FILL.
 * AdColony delivers rewards through one SDK-wide listener, so onShowed registers this adapter's
 * reward listener for its zone in a shared companion registry before showing. onDestroy
 * unregisters that listener and detaches the interstitial listener. Only rewards that report
 * success reach rewardListener.
 */
package com.drabenex.xmediator.mediation.adcolony

import android.app.Activity
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter

class AdColonyFullscreenAdapter(private val loadParams: AdColonyLoadParams) : RewardedAdapter() {

    private var interstitial: AdColonyInterstitial? = null
    private val rewardedListener = AdColonyRewardListener { adColonyReward ->
        if (adColonyReward.success()) {
            rewardListener?.onEarnReward()
        }
    }

    /**
     * This is false before any fill arrives, after a no-fill result, and once the filled ad has
     * expired.
     */
    override fun isReady(): Boolean = interstitial?.let { it.isExpired.not() } ?: false

    override fun onLoad() {
        AdColony.requestInterstitial(loadParams.zoneId, interstitialListener)
    }

    override fun onShowed(activity: Activity) {
        // Registration happens before show so a reward for this zone reaches this instance. It
        // replaces any listener registered earlier for the same zone.
        rewardedCallbacks.add(loadParams.zoneId, rewardedListener)
        // This one check covers both a missing interstitial, where the call yields null, and
        // show() returning false.
        if (interstitial?.show() != true) {
            showListener?.onFailedToShow(AdapterShowError.ShowFailed())
        }
    }

    override fun onDestroy() {
        // clear listener on destroy
        rewardedCallbacks.remove(loadParams.zoneId, rewardedListener)
        interstitial?.setListener(null)
    }

    private val interstitialListener = object : AdColonyInterstitialListener() {
        override fun onRequestFilled(adColonyInterstitial: AdColonyInterstitial) {
            interstitial = adColonyInterstitial
            loadListener?.onLoaded()
        }

        override fun onRequestNotFilled(zone: AdColonyZone) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorId = "NO_FILL"))
        }

        override fun onOpened(adColonyInterstitial: AdColonyInterstitial) {
            showListener?.onShowed()
        }

        override fun onClicked(adColonyInterstitial: AdColonyInterstitial) {
            showListener?.onClicked()
        }

        override fun onClosed(adColonyInterstitial: AdColonyInterstitial) {
            showListener?.onDismissed()
        }
    }

    companion object {
        // static instance to keep callback across the adapters instances
        private val rewardedCallbacks = RewardedCallbacks()
    }
}

/*
 * Adapts an AppLovin incentivized interstitial to the mediator's rewarded-ad contract. Loading
 * first claims the zone id in a registry shared by every instance; if the claim fails, the load
 * fails with ALREADY_LOADED and the SDK is not asked. The SDK reports the load result through
 * LoadListener, and a failed load gives the claim back. Each show gets a fresh RewardHandler and
 * PresentListener, and the reward is paid on hide only if that handler saw a verified, fully
 * watched video.
 */
package com.drabenex.xmediator.mediation.applovin

import android.app.Activity
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.applovin.utils.PreloadedAds
import com.drabenex.xmediator.mediation.applovin.utils.appLovin
import java.lang.ref.WeakReference

class AppLovinRewardedAdapter(private val appLovinSdk: AppLovinSdk, private val loadParams: AppLovinLoadParams) :
    RewardedAdapter() {

    private var rewarded: AppLovinIncentivizedInterstitial? = null
    /**
     * True only while this instance holds the zone claim, so onDestroy releases only a claim it
     * actually made.
     */
    private var wasAdded: Boolean = false

    override fun isReady(): Boolean {
        // False until performLoad has created the ad, so an adapter whose claim was refused never
        // reports ready.
        return rewarded?.isAdReadyToDisplay ?: false
    }

    override fun onLoad() {
        // Because preloadedAds lives in the companion, only one adapter per zone id can hold the
        // claim at a time.
        wasAdded = preloadedAds.setInUse(loadParams.zoneId)
        if (wasAdded) {
            performLoad()
        } else {
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(null, "ALREADY_LOADED")
            )
        }
    }

    override fun onShowed(activity: Activity) {

        // A null ad means onLoad never got as far as performLoad, so the show fails instead.
        rewarded?.let { ad ->
            val handler = RewardHandler()
            val listener = PresentListener(this@AppLovinRewardedAdapter, handler)

            ad.show(
                activity,
                handler,
                handler,
                listener,
                listener
            )
        } ?: showListener?.onFailedToShow(
            AdapterShowError.ShowFailed(
                null,
                "NO_LONGER_AVAILABLE"
            )
        )
    }

    private fun performLoad() {
        rewarded = AppLovinIncentivizedInterstitial.create(loadParams.zoneId, appLovinSdk)
        rewarded?.preload(LoadListener())
    }

    override fun onDestroy() {
        if (wasAdded) {
            preloadedAds.setNotInUse(loadParams.zoneId)
        }
    }

    inner class LoadListener : AppLovinAdLoadListener {

        override fun adReceived(appLovinAd: AppLovinAd) {
            loadListener?.onLoaded()
        }

        override fun failedToReceiveAd(errorCode: Int) {
            // The core drops a failed adapter without destroying it, so the claim is released here.
            preloadedAds.setNotInUse(loadParams.zoneId)
            // Cleared so a later onDestroy does not release the zone again, after another adapter
            // may have claimed it.
            wasAdded = false
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorCode))
        }
    }

    class PresentListener(adapter: AppLovinRewardedAdapter, private val rewardHandler: RewardHandler) :
        AppLovinAdDisplayListener, AppLovinAdClickListener {
        /**
         * A weak reference keeps the SDK's hold on this listener from keeping the adapter alive;
         * once it is collected, callbacks are dropped.
         */
        private val weakAdapter: WeakReference<AppLovinRewardedAdapter> = WeakReference(adapter)

        private val adapter: AppLovinRewardedAdapter?
            get() = weakAdapter.get()

        override fun adHidden(ad: AppLovinAd) {
            adapter?.apply {
                // The reward is reported before onDismissed, so listeners see the reward first.
                if (rewardHandler.shouldGrantReward) {
                    rewardListener?.onEarnReward()
                }

                showListener?.onDismissed()
            }
        }

        override fun adDisplayed(ad: AppLovinAd) {
            adapter?.showListener?.onShowed()
        }

        override fun adClicked(ad: AppLovinAd) {
            adapter?.showListener?.onClicked()
        }
    }

    class RewardHandler : AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {

        private var fullyWatched: Boolean = false
        private var verified: Boolean = false

        override fun userRewardVerified(ad: AppLovinAd, response: MutableMap<String, String>) {
            verified = true
        }

        override fun userOverQuota(ad: AppLovinAd, response: MutableMap<String, String>) {
        }

        override fun userRewardRejected(ad: AppLovinAd, response: MutableMap<String, String>) {
        }

        override fun validationRequestFailed(ad: AppLovinAd, errorCode: Int) {
            XMediatorLogger.error(Category.appLovin) {
                "validationRequestFailed: $errorCode"
            }
        }

        override fun videoPlaybackBegan(ad: AppLovinAd) {
        }

        override fun videoPlaybackEnded(ad: AppLovinAd, percentViewed: Double, fullyWatched: Boolean) {
            this.fullyWatched = fullyWatched
        }

        /**
         * Both flags must be set: a verified reward whose video ended before being fully watched
         * gives false, so no reward is paid.
         */
        val shouldGrantReward: Boolean
            get() = verified && fullyWatched
    }

    companion object {
        /**
         * One registry for all instances in the process, which is what lets claims on the same
         * zone exclude each other.
         */
        private val preloadedAds = PreloadedAds()
    }
}

/*
 * Drives a Unity Ads placement through the RewardedAdapter hooks. onLoad starts UnityAds.load; its
 * listener sets loaded and notifies loadListener. onShowed uses up the load and starts
 * UnityAds.show, whose listener maps start, click, failure and completion onto showListener and
 * rewardListener. isReady is true from a successful load until the next show or destroy.
 */
package com.drabenex.xmediator.mediation.unity

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.IUnityAdsShowListener
import com.unity3d.ads.UnityAds

/**
 * Serves both interstitial and rewarded placements; a completed show earns the reward (only a
 * rewarded ad sets rewardListener).
 */
class UnityFullscreenAdapter(private val loadParams: UnityLoadParams) : RewardedAdapter() {

    /**
     * A failed load does not touch this flag, so it keeps whatever value it had before.
     */
    private var loaded = false

    override fun isReady(): Boolean = loaded

    override fun onLoad() {
        UnityAds.load(loadParams.placementId, loadListenerUnity)
    }

    override fun onShowed(activity: Activity) {
        // A placement is loaded for one show only.
        loaded = false
        UnityAds.show(activity, loadParams.placementId, showListenerUnity)
    }

    override fun onDestroy() {
        loaded = false
    }

    private val loadListenerUnity = object : IUnityAdsLoadListener {
        override fun onUnityAdsAdLoaded(placementId: String) {
            loaded = true
            loadListener?.onLoaded()
        }

        override fun onUnityAdsFailedToLoad(placementId: String, error: UnityAds.UnityAdsLoadError, message: String) {
            XMediatorLogger.warning { "Unity load failed for placement $placementId: $error $message" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorId = error.name, errorMessage = message))
        }
    }

    private val showListenerUnity = object : IUnityAdsShowListener {
        override fun onUnityAdsShowFailure(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
            XMediatorLogger.warning { "Unity show failed for placement $placementId: $error $message" }
            // Only the name of Unity's show error is passed on; Unity's message goes to the log
            // alone.
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(message = error.name))
        }

        override fun onUnityAdsShowStart(placementId: String) {
            showListener?.onShowed()
        }

        override fun onUnityAdsShowClick(placementId: String) {
            showListener?.onClicked()
        }

        override fun onUnityAdsShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
            // Only a COMPLETED show pays out, and any other completion state still dismisses. For
            // a COMPLETED rewarded show, the reward is reported before onDismissed.
            if (state == UnityAds.UnityAdsShowCompletionState.COMPLETED) {
                rewardListener?.onEarnReward()
            }
            showListener?.onDismissed()
        }
    }
}

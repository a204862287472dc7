/*
 * Declares the same load callbacks as the interstitial listener plus onEarnedReward; the show
 * callbacks are inherited from UnityShowListener.
 */
package com.drabenex.android.xmediator.unityproxy.rewarded

import com.drabenex.android.xmediator.unityproxy.dto.LoadErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.PrebidResultDto
import com.drabenex.android.xmediator.unityproxy.listeners.UnityShowListener

/**
 * Rewarded load, show and reward callbacks, reported back to the Unity side.
 */
interface UnityRewardedListener : UnityShowListener {
    fun onPrebiddingFinished(results: Array<PrebidResultDto>)

    fun onLoaded(loadResult: LoadResultDto, extras: Map<String, Any>)

    fun onFailedToLoad(loadError: LoadErrorDto, loadResult: LoadResultDto?)

    /**
     * Carries no amount or type, only the fact that a reward was earned.
     */
    fun onEarnedReward()
}

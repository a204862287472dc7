/*
 * Declares the interstitial load callbacks in DTO form; the show callbacks come from
 * UnityShowListener, so one object can serve interstitial, rewarded and banner alike.
 */
package com.drabenex.android.xmediator.unityproxy.interstitial

import com.drabenex.android.xmediator.unityproxy.dto.LoadErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.PrebidResultDto
import com.drabenex.android.xmediator.unityproxy.listeners.UnityShowListener

/**
 * Interstitial load and show callbacks, reported back to the Unity side.
 */
interface UnityInterstitialListener : UnityShowListener {
    fun onPrebiddingFinished(results: Array<PrebidResultDto>)

    /**
     * extras arrive alongside the load result as a plain map.
     */
    fun onLoaded(loadResult: LoadResultDto, extras: Map<String, Any>)

    /**
     * loadResult may be null.
     */
    fun onFailedToLoad(loadError: LoadErrorDto, loadResult: LoadResultDto?)
}

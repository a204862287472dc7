/*
 * Declares the banner load and network impression callbacks in DTO form; the show callbacks, such
 * as onShowed and onImpression, come from UnityShowListener.
 */
package com.drabenex.android.xmediator.unityproxy.banner

import com.drabenex.android.xmediator.unityproxy.dto.InstanceDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.PrebidResultDto
import com.drabenex.android.xmediator.unityproxy.listeners.UnityShowListener

/**
 * Banner load, show and network impression callbacks, reported back to the Unity side.
 */
interface UnityBannerListener : UnityShowListener {
    fun onPrebiddingFinished(results: Array<PrebidResultDto>)

    fun onLoaded(loadResult: LoadResultDto, extras: Map<String, Any>)

    /**
     * loadResult may be null.
     */
    fun onFailedToLoad(loadError: LoadErrorDto, loadResult: LoadResultDto?)

    /**
     * Delivers the instances behind a network impression as an array, together with the extras.
     */
    fun onNetworkImpression(instances: Array<InstanceDto>, extras: Map<String, Any>)
}

package com.drabenex.xmediator.core.domain.banner

import com.drabenex.xmediator.core.domain.core.listeners.LoadListener
import com.drabenex.xmediator.core.domain.core.listeners.ShowListener
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult

/**
 * Use this class to receive [BannerView] lifecycle callbacks, such as the load or impression events.
 **/
interface BannerListener : LoadListener, ShowListener {

    /**
     * Called when the ad is dismissed.
     **/
    override fun onDismissed() {}

    /**
     * Called when a waterfall does an impression.
     *
     * @param loadResult The result of the waterfall impression.
     **/
    fun onNetworkImpression(loadResult: WaterfallResult) {}
}

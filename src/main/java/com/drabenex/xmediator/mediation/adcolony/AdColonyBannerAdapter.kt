/*
 * Wraps an AdColony banner request behind the mediation BannerAdapter contract. load() asks the
 * SDK for an ad view sized to match the given BannerSize, and the private listener receives the
 * SDK callbacks. On fill it stores the ad view and exposes it through view before calling
 * onLoaded; no fill becomes a NO_FILL load error. Clicks, opens and closes are forwarded to
 * showListener, and destroy() releases only a view that was actually filled.
 */
package com.drabenex.xmediator.mediation.adcolony

import android.view.View
import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyZone
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

class AdColonyBannerAdapter(
    private val loadParams: AdColonyLoadParams, private val bannerSize: BannerSize
) : BannerAdapter {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var networkImpressionAware: Boolean = false
    override var view: View? = null

    private var adColonyAdView: AdColonyAdView? = null

    override fun load() {
        // The listener passed here is the property below, which already exists by then because it
        // is set while the adapter is constructed.
        AdColony.requestAdView(loadParams.zoneId, adColonyAdViewListener, getRightSize())
    }

    private fun getRightSize(): AdColonyAdSize =
        when (bannerSize) {
            // Phone maps to the standard banner size and Tablet to the leaderboard size.
            BannerSize.Phone -> AdColonyAdSize.BANNER
            BannerSize.Tablet -> AdColonyAdSize.LEADERBOARD
        }

    override fun destroy() {
        // If no fill ever arrived, adColonyAdView is still null and nothing is released.
        adColonyAdView?.destroy()
    }

    private val adColonyAdViewListener = object : AdColonyAdViewListener() {
        override fun onRequestFilled(ad: AdColonyAdView) {
            adColonyAdView = ad
            // view is set before onLoaded so that a caller reading view inside onLoaded gets the
            // filled ad.
            view = adColonyAdView
            loadListener?.onLoaded()
        }

        override fun onClicked(ad: AdColonyAdView?) {
            showListener?.onClicked()
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(errorId = "NO_FILL"))
        }

        override fun onClosed(ad: AdColonyAdView?) {
            showListener?.onDismissed()
        }

        override fun onOpened(ad: AdColonyAdView?) {
            showListener?.onShowed()
        }
    }
}

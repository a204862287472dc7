/*
 * Adapts a Unity Ads BannerView to BannerAdapter. load builds the Unity view from the activity, if
 * that activity is still alive, using the mapped size, and listens to it. The listener publishes
 * view and reports to loadListener or showListener. destroy tears the Unity view down. The caller
 * sets both listeners; while either is null, its callbacks are dropped.
 */
package com.drabenex.xmediator.mediation.unity

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import java.lang.ref.WeakReference

/**
 * One Unity banner view per adapter; view is set only once the banner has loaded.
 */
class UnityBannerAdapter(
    private val bannerSize: BannerSize,
    private val loadParams: UnityLoadParams,
    private val activityWeakReference: WeakReference<Activity>
) : BannerAdapter {

    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var networkImpressionAware: Boolean = false
    override var view: View? = null

    /**
     * This is the Unity view being loaded or shown. It is kept apart from view so that destroy can
     * reach it even before the banner has loaded.
     */
    private var bannerView: BannerView? = null

    override fun load() {
        val activity = activityWeakReference.get()
        // Unity builds its banner view from an activity, so a collected one fails the load.
        if (activity == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = "MISSING_ACTIVITY"))
            return
        }
        bannerView = BannerView(activity, loadParams.placementId, getUnitySize()).apply {
            setListener(bannerListener)
            load()
        }
    }

    /**
     * Maps the domain size to Unity's: Phone becomes 320x50 and Tablet becomes 728x90. The when is
     * an exhaustive expression, so any new BannerSize needs a branch here.
     */
    private fun getUnitySize(): UnityBannerSize =
        when (bannerSize) {
            BannerSize.Phone -> UnityBannerSize(320, 50)
            BannerSize.Tablet -> UnityBannerSize(728, 90)
        }

    override fun destroy() {
        // Clearing both references after destroy leaves no view for callers to read and nothing to
        // destroy a second time.
        bannerView?.destroy()
        bannerView = null
        view = null
    }

    /**
     * This listener is created along with the adapter, so it already exists by the time load()
     * attaches it.
     */
    private val bannerListener = object : BannerView.IListener {
        override fun onBannerLoaded(bannerAdView: BannerView) {
            // The view is set before onLoaded so the load listener can already read it.
            view = bannerAdView
            loadListener?.onLoaded()
        }

        override fun onBannerClick(bannerAdView: BannerView) {
            showListener?.onClicked()
        }

        // The name of Unity's error code and its message are passed on as errorId and
        // errorMessage. view stays unset.
        override fun onBannerFailedToLoad(bannerAdView: BannerView, errorInfo: BannerErrorInfo) {
            XMediatorLogger.warning { "Unity banner load failed for placement ${loadParams.placementId}: ${errorInfo.errorMessage}" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(
                errorId = errorInfo.errorCode.name,
                errorMessage = errorInfo.errorMessage
            ))
        }

        // Leaving the application is not reported to any listener.
        override fun onBannerLeftApplication(bannerView: BannerView) = Unit
    }
}

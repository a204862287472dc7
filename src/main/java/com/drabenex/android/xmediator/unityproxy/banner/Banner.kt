/*
 * Wraps a mediation banner for a Unity-facing bridge: create, load, show, hide and destroy each
 * queue their work on the main-thread executor, and the banner view is only touched from that
 * queued work. The banner view is added over the activity's content and kept GONE until a load
 * completes or show is called. It is placed at the top or bottom centre, with margins taken from
 * the display cutout's safe insets. SDK callbacks are converted to DTOs and passed to the Unity
 * listener on the background executor. The hidden flag and position are shared by the queued UI
 * work, the load callback and the layout listener. create must run before the other methods,
 * because banner and activityRef are lateinit and only create sets them.
 */
package com.drabenex.android.xmediator.unityproxy.banner

import android.app.Activity
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.toInstancesDtoArray
import com.drabenex.android.xmediator.unityproxy.dto.toPrebidResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.domain.banner.BannerListener
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.errors.LoadError
import com.drabenex.xmediator.core.domain.core.errors.ShowError
import com.drabenex.xmediator.core.domain.prebid.entities.PrebiddingResults
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import com.drabenex.xmediator.core.domain.banner.Banner as XMediatorBanner

/**
 * Both executors can be injected; the defaults are the MainThreadExecutor and
 * BackgroundThreadExecutor objects.
 */
class Banner(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
) {

    /**
     * Position codes from Unity for create and show; getLayoutParams treats any value other than
     * POSITION_BOTTOM as top.
     */
    companion object {
        const val POSITION_TOP = 0
        const val POSITION_BOTTOM = 1
    }

    /**
     * It is an inner class so its callbacks can read hidden and banner and call updatePosition.
     * Each callback converts SDK objects to DTOs inside a task on the background executor.
     */
    inner class BackgroundBannerListener(val listener: UnityBannerListener) : BannerListener {

        override fun onNetworkImpression(loadResult: WaterfallResult) =
            runOnBackgroundThread {
                // Network impressions forward the per-instance DTO array together with the
                // result's extras.
                listener.onNetworkImpression(
                    loadResult.toInstancesDtoArray(),
                    loadResult.extras
                )
            }

        override fun onImpression(loadResult: WaterfallResult) =
            runOnBackgroundThread { listener.onImpression(LoadResultDto.from(loadResult), loadResult.extras) }

        override fun onPrebiddingFinished(result: PrebiddingResults) =
            runOnBackgroundThread {
                // Each prebid result is mapped to a DTO; an empty results list yields an empty
                // array.
                listener.onPrebiddingFinished(
                    result.results.map { prebidResult -> prebidResult.toPrebidResultDto() }.toTypedArray()
                )
            }

        override fun onLoaded(loadResult: WaterfallResult) =
            runOnBackgroundThread {
                // Auto-show after each load unless hide() was called last. The check and the view
                // change run together on the UI thread, in order with show() and hide().
                runOnUiThread {
                    if (!hidden) {
                        banner.view.visibility = View.VISIBLE
                        updatePosition()
                    }
                }
                // The UI work above is only queued, so Unity can receive onLoaded before the view
                // has become visible.
                listener.onLoaded(LoadResultDto.from(loadResult), loadResult.extras)
            }

        override fun onFailedToLoad(loadError: LoadError, loadResult: WaterfallResult?) =
            runOnBackgroundThread {
                // A null waterfall result is passed on as null rather than as an empty DTO.
                listener.onFailedToLoad(
                    loadError.toErrorDto(),
                    loadResult?.let { LoadResultDto.from(it) }
                )
            }

        override fun onFailedToShow(showError: ShowError) =
            runOnBackgroundThread {
                listener.onFailedToShow(showError.toDto())
            }

        override fun onShowed() =
            runOnBackgroundThread { listener.onShowed() }

        override fun onClicked() =
            runOnBackgroundThread { listener.onClicked() }

        override fun onDismissed() =
            runOnBackgroundThread { listener.onDismissed() }

    }

    private lateinit var banner: XMediatorBanner
    private lateinit var activityRef: WeakReference<Activity>

    /**
     * Registered on the window's root view, so a change to its bounds (for example after rotation)
     * rebuilds the layout params and rereads the cutout insets. It is skipped while the banner is
     * hidden; show recomputes the layout anyway.
     */
    private val layoutChangeListener: View.OnLayoutChangeListener = View.OnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
        if (left != oldLeft ||
            right != oldRight ||
            bottom != oldBottom ||
            top != oldTop) {
            if(!hidden) {
                updatePosition()
            }
        }

    }

    /**
     * Written by create, show and hide inside their UI-thread tasks and read by onLoaded and the
     * layout listener.
     */
    internal var hidden = false
    internal var position: Int = POSITION_TOP

    fun create(
        activity: Activity,
        placementId: String,
        size: Int, // 0 Phone, 1 Tablet
        position: Int, // 0 Top, 1 Bottom
        test: Boolean,
        verbose: Boolean,
        bannerListener: UnityBannerListener
    ) {
        runOnUiThread {
            this.position = position
            this.hidden = false
            // 0 selects the phone size; any other value, not only 1, selects tablet.
            val bannerSize = if (size == 0) BannerSize.Phone else BannerSize.Tablet
            val bannerInstance =
                XMediatorBanner.create(
                    activity,
                    placementId,
                    bannerSize,
                    test,
                    verbose
                )
            bannerInstance.listener = BackgroundBannerListener(bannerListener)
            // Starts GONE so nothing appears until onLoaded or show makes it visible.
            bannerInstance.view.visibility = View.GONE
            banner = bannerInstance
            activityRef = WeakReference(activity)
            activity.addContentView(banner.view, getLayoutParams())
            // destroy removes this listener again through the activity's decor view, if the
            // activity is still reachable.
            activity.window.decorView.rootView.addOnLayoutChangeListener(layoutChangeListener)
        }
    }

    fun load(customProperties: CustomPropertiesDto?) {
        runOnUiThread {
            if (customProperties != null) {
                // Custom properties are converted before loading; null uses the no-argument load.
                banner.load(customProperties.toCustomProperties())
            } else {
                banner.load()
            }
        }
    }

    /**
     * Clearing hidden here lets later loads and layout changes keep the banner shown at the new
     * position.
     */
    fun show(position: Int) {
        runOnUiThread {
            this.position = position
            hidden = false
            banner.view.visibility = View.VISIBLE
            updatePosition()
        }
    }

    fun hide() {
        runOnUiThread {
            // Setting hidden stops both the auto-show in onLoaded and the relayout in the layout
            // listener.
            hidden = true
            banner.view.visibility = View.GONE
        }
    }

    fun destroy() {
        runOnUiThread {
            val containerView = banner.view
            // The safe cast yields null when the view has no parent, so removeView is skipped
            // instead of failing.
            val containerParent = containerView.parent as? ViewGroup
            containerParent?.removeView(containerView)
            // The activity may already have been collected, so every step of this lookup is
            // null-safe.
            activityRef.get()?.window?.decorView?.removeOnLayoutChangeListener(layoutChangeListener)
            banner.destroy()
        }
    }

    private fun updatePosition() {
        banner.view.layoutParams = getLayoutParams()
    }

    private fun getLayoutParams(): FrameLayout.LayoutParams {
        val insets = getSafeInsets()
        return FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // Example: position 1 gives bottom-centre gravity, while 0 or any unknown code gives
            // top-centre.
            gravity = if (position == POSITION_BOTTOM) Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            else Gravity.CENTER_HORIZONTAL or Gravity.TOP
            // All four inset margins are applied whatever the gravity, so side and opposite-edge
            // cutouts are also kept clear.
            this.topMargin = insets.top
            this.leftMargin = insets.left
            this.rightMargin = insets.right
            this.bottomMargin = insets.bottom
        }
    }

    private fun runOnUiThread(block: () -> Unit) =
        mainThreadExecutor.execute { block() }

    private fun runOnBackgroundThread(block: () -> Unit) =
        backgroundThreadExecutor.execute { block() }

    private fun getSafeInsets(): Insets {
        val insets = Insets()
        // Before API 28, or when there is no window or display cutout, every inset stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val window = activityRef.get()?.window ?: return insets
            window.decorView.rootWindowInsets?.displayCutout?.let { displayCutout ->
                insets.top = displayCutout.safeInsetTop
                insets.left = displayCutout.safeInsetLeft
                insets.bottom = displayCutout.safeInsetBottom
                insets.right = displayCutout.safeInsetRight
            }
        }
        return insets
    }

    /**
     * A mutable holder whose fields default to 0, which getSafeInsets fills in place.
     */
    private data class Insets(var top: Int = 0, var bottom: Int = 0, var left: Int = 0, var right: Int = 0)

}

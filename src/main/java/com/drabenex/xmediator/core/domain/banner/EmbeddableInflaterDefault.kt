/*
 * Builds the banner container: an outer visibility-tracking frame holding a horizontally centered
 * inner frame sized to the banner in pixels. Each inflate swaps the embeddable's view into the
 * inner frame, and destroy empties and drops both frames, after which inflate does nothing.
 */
package com.drabenex.xmediator.core.domain.banner

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.roundToInt

internal class EmbeddableInflaterDefault(
    private val context: Context,
    private val bannerSize: BannerSize
) : EmbeddableInflater {

    override var view: ViewVisibilityFrameLayout? = ViewVisibilityFrameLayout(context)
    private var bannerFrameLayout: ViewGroup? = FrameLayout(context)

    init {
        view?.let { view ->
            val params = FrameLayout.LayoutParams(
                bannerSize.width.dpToPx(),
                bannerSize.height.dpToPx()
            )
            params.gravity = Gravity.CENTER_HORIZONTAL
            view.addView(bannerFrameLayout, params)
        }
    }

    override fun inflate(embeddable: Embeddable) {
        bannerFrameLayout?.removeAllViews()
        bannerFrameLayout?.addView(embeddable.view)
    }

    override fun destroy() {
        bannerFrameLayout?.removeAllViews()
        view?.removeAllViews()
        bannerFrameLayout = null
        view = null
    }

    /**
     * Converts dp to pixels by screen density and rounds, so a Phone height of 50 at density 1.5
     * gives 75 px.
     */
    private fun Int.dpToPx() = (this * context.resources.displayMetrics.density).roundToInt()
}

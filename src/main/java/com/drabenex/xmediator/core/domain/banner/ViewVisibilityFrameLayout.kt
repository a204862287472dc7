/*
 * Exposes the view's on-screen state as a StateFlow. The flow starts false and is refreshed from
 * the three framework callbacks that can change isShown.
 */
package com.drabenex.xmediator.core.domain.banner

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A FrameLayout that publishes whether it is shown: attached to a window with itself and all its
 * ancestors visible (View.isShown, the same check the banner makes without a lifecycle handler).
 */
internal class ViewVisibilityFrameLayout(context: Context) : FrameLayout(context) {

    private val visibilityState = MutableStateFlow(false)

    /**
     * StateFlow drops equal consecutive values, so collectors see only real changes.
     */
    val viewVisibilityStateFlow: StateFlow<Boolean> = visibilityState.asStateFlow()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaching shows the view only if every ancestor is already visible, so isShown is read
        // here instead of setting true.
        visibilityState.value = isShown
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A detached view is never shown, whatever its visibility flags say.
        visibilityState.value = false
    }

    // Called for changes of this view's visibility and of any ancestor's.
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        visibilityState.value = isShown
    }
}

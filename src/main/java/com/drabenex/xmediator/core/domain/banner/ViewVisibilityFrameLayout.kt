package com.drabenex.xmediator.core.domain.banner

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A FrameLayout that publishes whether it is visible on screen: attached, shown (itself and its
 * ancestors visible) and in a visible window.
 */
internal class ViewVisibilityFrameLayout(context: Context) : FrameLayout(context) {

    private val visibilityState = MutableStateFlow(false)

    val viewVisibilityStateFlow: StateFlow<Boolean> = visibilityState.asStateFlow()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        update(windowVisibility)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        visibilityState.value = false
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        update(windowVisibility)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        update(visibility)
    }

    private fun update(windowVisibility: Int) {
        visibilityState.value = isShown && windowVisibility == View.VISIBLE
    }
}

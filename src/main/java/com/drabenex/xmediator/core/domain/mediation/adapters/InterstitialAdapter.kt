/*
 * Fixes the load and show entry points so that they always reach the subclass's onLoad and
 * onShowed.
 */
package com.drabenex.xmediator.core.domain.mediation.adapters

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/**
 * Base of every fullscreen network adapter: networks implement the on* steps and report through
 * the listeners.
 */
abstract class InterstitialAdapter : Loadable, Showable {
    /**
     * Null until the loader sets it. AdapterLoader assigns it before calling load.
     */
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null

    abstract fun isReady(): Boolean

    protected abstract fun onLoad()

    protected abstract fun onShowed(activity: Activity)

    protected abstract fun onDestroy()

    /**
     * Final, so a subclass cannot bypass onLoad. The same holds for show and onShowed.
     */
    final override fun load() = onLoad()

    final override fun show(activity: Activity) = onShowed(activity)

    fun destroy() = onDestroy()
}

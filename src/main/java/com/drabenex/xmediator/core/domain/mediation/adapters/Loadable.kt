/*
 * AdapterLoader sets loadListener first and then calls load, and it clears the listener if it
 * stops waiting.
 */
package com.drabenex.xmediator.core.domain.mediation.adapters

import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/**
 * An ad that the waterfall can load; the outcome is reported through loadListener.
 */
interface Loadable {
    var loadListener: LoadableListener?

    fun load()
}

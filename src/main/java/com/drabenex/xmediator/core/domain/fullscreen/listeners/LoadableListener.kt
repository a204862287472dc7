/*
 * Adapters end a load through exactly one of these calls, and AdapterLoader keeps only the first
 * one it receives.
 */
package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * How a network adapter reports the outcome of its load.
 */
interface LoadableListener {
    fun onLoaded(creativeId: String? = null)

    fun onFailedToLoad(adapterLoadError: AdapterLoadError)
}

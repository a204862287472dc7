/*
 * Interface that a network adapter calls as its shown ad moves through showing or failing, then
 * clicks and dismissal.
 */
package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError

/**
 * How a network adapter reports the events of its shown ad.
 */
interface AdapterShowListener {
    fun onShowed()

    /**
     * Failures carry the network's optional code and message, in AdapterShowError.ShowFailed.
     */
    fun onFailedToShow(adapterShowError: AdapterShowError)

    fun onClicked()

    fun onDismissed()

    /**
     * The network's own impression, reported by adapters whose network tells it.
     */
    fun onNetworkImpression()
}

/*
 * Makes a BannerAdapter usable as a Loadable through class delegation. The load members shared by
 * both contracts forward explicitly to the wrapped adapter.
 */
package com.drabenex.xmediator.core.domain.banner.states

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable

/**
 * Lets the waterfall load a network's banner as a Loadable while the banner still uses it as a
 * BannerAdapter; every member goes to the wrapped adapter.
 */
internal class BannerAdapterWrapper(
    private val bannerAdapter: BannerAdapter,
) : Loadable, BannerAdapter by bannerAdapter {

    /**
     * The listener is stored on the wrapped adapter, so the network's own load callbacks reach
     * whoever the waterfall registered.
     */
    override var loadListener: LoadableListener?
        get() = bannerAdapter.loadListener
        set(value) {
            bannerAdapter.loadListener = value
        }

    /**
     * Loading is done entirely by the network adapter, and its result comes back through
     * loadListener.
     */
    override fun load() = bannerAdapter.load()
}

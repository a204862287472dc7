/*
 * The contract a network's banner integration meets: the banner assigns the listeners, calls load,
 * reads view and finally calls destroy.
 */
package com.drabenex.xmediator.core.domain.banner

import android.view.View
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/**
 * A network's banner: loads its view and reports through the listeners. networkImpressionAware is
 * true for adapters that report onNetworkImpression themselves.
 */
interface BannerAdapter : Embeddable {
    var loadListener: LoadableListener?
    var showListener: AdapterShowListener?
    var networkImpressionAware: Boolean
    /**
     * Redeclared as var, which Kotlin allows over a val, so the adapter can set its own view.
     */
    override var view: View?

    fun load()

    fun destroy()
}

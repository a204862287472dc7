/*
 * An internal contract whose container is a ViewVisibilityFrameLayout, so callers can also observe
 * whether it is shown.
 */
package com.drabenex.xmediator.core.domain.banner

/**
 * Owns the banner's container view and puts each loaded embeddable into it.
 */
internal interface EmbeddableInflater {
    val view: ViewVisibilityFrameLayout?

    fun inflate(embeddable: Embeddable)

    fun destroy()
}

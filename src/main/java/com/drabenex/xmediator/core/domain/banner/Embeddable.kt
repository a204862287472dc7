/*
 * A single-property contract with a nullable view.
 */
package com.drabenex.xmediator.core.domain.banner

import android.view.View

/**
 * Something that provides a view to place in the banner's layout.
 */
interface Embeddable {
    val view: View?
}

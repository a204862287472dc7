/*
 * InterstitialAdapter implements show by passing the activity straight to its subclass's onShowed.
 */
package com.drabenex.xmediator.core.domain.mediation.adapters

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener

/**
 * A loaded ad that can be shown; show events are reported through showListener.
 */
interface Showable {
    var showListener: AdapterShowListener?

    fun show(activity: Activity)
}

/*
 * Wraps a Fullscreen and forwards the readiness check, load, show and destroy to it unchanged. One
 * Listener type covers both load and show callbacks. Setting it installs the same object as the
 * Fullscreen's load and show listeners, and reading it casts the load listener back. Instances
 * come from the companion: create asks the component from XMediatorSdk's instance, while createV2
 * first requires DIComponentV2 to be initialized.
 */
package com.drabenex.xmediator.core.delivery

import android.app.Activity
import com.drabenex.xmediator.core.di.DIComponentV2
import com.drabenex.xmediator.core.domain.core.listeners.LoadListener
import com.drabenex.xmediator.core.domain.core.listeners.ShowListener
import com.drabenex.xmediator.core.domain.fullscreen.Fullscreen
import com.drabenex.xmediator.core.domain.userproperties.CustomProperties
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

public class Interstitial(private val fullscreen: Fullscreen) {

    private val uuid = fullscreen.uuid

    public fun isReady(): Boolean = fullscreen.isReady()

    /**
     * Returns null when the load listener is null or does not implement Listener.
     */
    public var listener: Listener?
        get() = fullscreen.loadListener as? Listener
        set(value) {
            // Both slots get the same value, so assigning null clears load and show callbacks
            // together.
            fullscreen.loadListener = value
            fullscreen.showListener = value
        }

    @JvmOverloads
    public fun load(customProperties: CustomProperties = CustomProperties()) {
        fullscreen.load(customProperties)
    }

    public fun show(activity: Activity) {
        fullscreen.show(activity)
    }

    public fun destroy() {
        fullscreen.destroy()
    }

    public interface Listener : LoadListener, ShowListener

    public companion object {
        /**
         * If test and verbose are omitted, they are passed on as false.
         */
        @JvmStatic
        public fun create(
            activity: Activity,
            placementId: String,
            test: Boolean = false,
            verbose: Boolean = false,
        ): Interstitial = XMediatorSdk.instance.requireDIComponent()
            .createInterstitial(activity, placementId, test, verbose)

        @JvmStatic
        public fun createV2(
            activity: Activity,
            placementId: String,
            test: Boolean = false,
            verbose: Boolean = false,
        ): Interstitial {
            // check throws IllegalStateException with this message when DIComponentV2 is not
            // initialized, so no ad is created.
            check(DIComponentV2.isInitialized) { "XMediator has not been initialized yet. Make sure to call XMediator.initialize()" }
            return DIComponentV2.createInterstitial(activity, placementId, test, verbose)
        }
    }
}

/*
 * Wraps a Fullscreen for rewarded ads and forwards the readiness check, load, show and destroy to
 * it unchanged. One Listener type extends the load, show and reward listener interfaces. Setting
 * it installs the same object in all three Fullscreen listener slots, and reading it casts the
 * load listener back to Listener. The companion builds instances either through the component held
 * by XMediatorSdk's instance or, in createV2, through DIComponentV2 after checking that it is
 * initialized.
 */
package com.drabenex.xmediator.core.delivery

import android.app.Activity
import com.drabenex.xmediator.core.di.DIComponentV2
import com.drabenex.xmediator.core.domain.core.listeners.LoadListener
import com.drabenex.xmediator.core.domain.core.listeners.RewardListener
import com.drabenex.xmediator.core.domain.core.listeners.ShowListener
import com.drabenex.xmediator.core.domain.fullscreen.Fullscreen
import com.drabenex.xmediator.core.domain.userproperties.CustomProperties
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

public class Rewarded(private val fullscreen: Fullscreen) {

    private val uuid = fullscreen.uuid

    public fun isReady(): Boolean = fullscreen.isReady()

    /**
     * Returns null when the load listener is null or does not implement this Listener.
     */
    public var listener: Listener?
        get() = fullscreen.loadListener as? Listener
        set(value) {
            fullscreen.loadListener = value
            fullscreen.showListener = value
            // Unlike Interstitial, this also sets the reward listener, so assigning null clears
            // all three callbacks.
            fullscreen.rewardListener = value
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

    public interface Listener : LoadListener, ShowListener, RewardListener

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
        ): Rewarded = XMediatorSdk.instance.requireDIComponent()
            .createRewarded(activity, placementId, test, verbose)

        @JvmStatic
        public fun createV2(
            activity: Activity,
            placementId: String,
            test: Boolean = false,
            verbose: Boolean = false,
        ): Rewarded {
            // check throws IllegalStateException with this message when DIComponentV2 is not
            // initialized, so no ad is created.
            check(DIComponentV2.isInitialized) { "XMediator has not been initialized yet. Make sure to call XMediator.initialize()" }
            return DIComponentV2.createRewarded(activity, placementId, test, verbose)
        }
    }
}

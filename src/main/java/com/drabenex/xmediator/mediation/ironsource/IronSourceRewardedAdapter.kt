/*
 * Wraps one IronSource demand-only rewarded video instance in the mediation RewardedAdapter
 * contract. onLoad needs a live Activity, registers the inner Listener with
 * IronSourceRewardedManager under the instance id, and only then asks IronSource to load, using ad
 * markup when a payload exists. SDK events reaching the Listener are forwarded to the inherited
 * load, show and reward listeners, and onDestroy drops the registration so the id can load again.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import java.lang.ref.WeakReference

class IronSourceRewardedAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    internal val loadParams: IronSourceLoadParams
) : RewardedAdapter() {

    /**
     * Kept as a field so the adapter holds it strongly; the registry keeps listeners only through
     * weak references, so without this the registration could disappear once the listener is
     * collected.
     */
    private val listener = Listener()

    override fun isReady(): Boolean = IronSource.isISDemandOnlyRewardedVideoAvailable(loadParams.instanceId)

    override fun onLoad() {
        val activity = activityWeakReference.get()
        // The activity is only weakly held; if it has been collected, load fails with
        // MISSING_ACTIVITY before anything is registered.
        if (activity == null) {
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    null,
                    "MISSING_ACTIVITY"
                )
            )
            return
        }
        // Registration is refused while another live listener holds this instance id, so a second
        // adapter for the same id gets ALREADY_LOADED instead of starting a load.
        if (IronSourceRewardedManager.registerAdapter(loadParams.instanceId, listener)) {
            if (loadParams.payload != null) {
                IronSource.loadISDemandOnlyRewardedVideoWithAdm(
                    activity,
                    loadParams.instanceId,
                    loadParams.payload
                )
            } else {
                IronSource.loadISDemandOnlyRewardedVideo(activity, loadParams.instanceId)
            }
        } else {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(null, "ALREADY_LOADED"))
        }
    }

    override fun onShowed(activity: Activity) {
        IronSource.showISDemandOnlyRewardedVideo(loadParams.instanceId)
    }

    override fun onDestroy() {
        IronSourceRewardedManager.unregisterAdapter(loadParams.instanceId, listener)
    }

    inner class Listener : RewardedAdapterListener {
        override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
            loadListener?.onLoaded()
        }

        override fun onRewardedVideoAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
            XMediatorLogger.warning(Category.ironSource) {
                "Rewarded load failed for instance ${loadParams.instanceId}: $ironSourceError"
            }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(ironSourceError.errorCode))
        }

        override fun onRewardedVideoAdOpened(instanceId: String) {
            showListener?.onShowed()
        }

        override fun onRewardedVideoAdClosed(instanceId: String) {
            showListener?.onDismissed()
        }

        override fun onRewardedVideoAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
            XMediatorLogger.warning(Category.ironSource) {
                "Rewarded show failed for instance ${loadParams.instanceId}: $ironSourceError"
            }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(ironSourceError.errorCode))
        }

        override fun onRewardedVideoAdClicked(instanceId: String) {
            showListener?.onClicked()
        }

        /**
         * The reward goes to rewardListener, which is separate from the show events above.
         */
        override fun onRewardedVideoAdRewarded(instanceId: String) {
            rewardListener?.onEarnReward()
        }
    }
}

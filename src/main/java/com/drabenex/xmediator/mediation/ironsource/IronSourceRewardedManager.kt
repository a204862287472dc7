/*
 * Fans the IronSource SDK's single demand-only rewarded video listener out to many adapters.
 * resetListener points the SDK at this object. Each callback, the reward included, is looked up by
 * its instanceId and forwarded unchanged to the registered adapter.
 */
package com.drabenex.xmediator.mediation.ironsource

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener

/**
 * Adapters implement the SDK's rewarded listener through this type, and the manager keeps them
 * under it.
 */
interface RewardedAdapterListener : ISDemandOnlyRewardedVideoListener

/**
 * The SDK takes a single demand-only rewarded video listener; this one routes each callback to the
 * adapter registered for its instance id.
 */
object IronSourceRewardedManager : IronSourceManager<RewardedAdapterListener>(),
    ISDemandOnlyRewardedVideoListener {

    // Set again on each registration so that the manager stays the SDK's listener.
    override fun resetListener() = IronSource.setISDemandOnlyRewardedVideoListener(this)

    override fun onRewardedVideoAdLoadSuccess(instanceId: String) {
        // An id with no registered adapter yields null from getInstance, so that callback is
        // dropped. Every method below works the same way.
        getInstance(instanceId)?.onRewardedVideoAdLoadSuccess(instanceId)
    }

    override fun onRewardedVideoAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
        getInstance(instanceId)?.onRewardedVideoAdLoadFailed(instanceId, ironSourceError)
    }

    override fun onRewardedVideoAdOpened(instanceId: String) {
        getInstance(instanceId)?.onRewardedVideoAdOpened(instanceId)
    }

    override fun onRewardedVideoAdClosed(instanceId: String) {
        getInstance(instanceId)?.onRewardedVideoAdClosed(instanceId)
    }

    override fun onRewardedVideoAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
        getInstance(instanceId)?.onRewardedVideoAdShowFailed(instanceId, ironSourceError)
    }

    override fun onRewardedVideoAdClicked(instanceId: String) {
        getInstance(instanceId)?.onRewardedVideoAdClicked(instanceId)
    }

    override fun onRewardedVideoAdRewarded(instanceId: String) {
        // The reward arrives on its own callback. Nothing here ties it to onRewardedVideoAdClosed,
        // so the adapter sees the two as separate events, in whatever order the SDK sends them.
        getInstance(instanceId)?.onRewardedVideoAdRewarded(instanceId)
    }
}

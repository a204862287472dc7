/*
 * Fans the IronSource SDK's single demand-only interstitial listener out to many adapters.
 * resetListener points the SDK at this object. Each callback is then looked up by its instanceId
 * in the IronSourceManager base and forwarded unchanged to the adapter registered for that id.
 */
package com.drabenex.xmediator.mediation.ironsource

import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener

/**
 * Adapters implement the SDK's interstitial listener through this type, which is the type
 * parameter the manager registers them under.
 */
interface InterstitialAdapterListener : ISDemandOnlyInterstitialListener

/**
 * The SDK takes a single demand-only interstitial listener; this one routes each callback to the
 * adapter registered for its instance id.
 */
object IronSourceInterstitialManager : IronSourceManager<InterstitialAdapterListener>(),
    ISDemandOnlyInterstitialListener {

    // Set again on each registration so that the manager stays the SDK's listener.
    override fun resetListener() = IronSource.setISDemandOnlyInterstitialListener(this)

    override fun onInterstitialAdReady(instanceId: String) {
        // getInstance gives null when no adapter is registered for the id, and the callback is
        // then dropped. Every callback below works the same way.
        getInstance(instanceId)?.onInterstitialAdReady(instanceId)
    }

    override fun onInterstitialAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
        getInstance(instanceId)?.onInterstitialAdLoadFailed(instanceId, ironSourceError)
    }

    override fun onInterstitialAdOpened(instanceId: String) {
        getInstance(instanceId)?.onInterstitialAdOpened(instanceId)
    }

    override fun onInterstitialAdClosed(instanceId: String) {
        getInstance(instanceId)?.onInterstitialAdClosed(instanceId)
    }

    override fun onInterstitialAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
        getInstance(instanceId)?.onInterstitialAdShowFailed(instanceId, ironSourceError)
    }

    override fun onInterstitialAdClicked(instanceId: String) {
        getInstance(instanceId)?.onInterstitialAdClicked(instanceId)
    }
}

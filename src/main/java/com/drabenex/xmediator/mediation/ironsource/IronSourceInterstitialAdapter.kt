/*
 * Wraps one IronSource demand-only interstitial instance in the mediation InterstitialAdapter
 * contract. onLoad needs a live Activity, registers the inner Listener with
 * IronSourceInterstitialManager under the instance id, and only then asks IronSource to load,
 * using ad markup when a payload exists. SDK events reaching the Listener are forwarded to the
 * inherited loadListener and showListener, and onDestroy drops the registration so the id can load
 * again.
 */
package com.drabenex.xmediator.mediation.ironsource

import android.app.Activity
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ironsource.utils.ironSource
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.logger.IronSourceError
import java.lang.ref.WeakReference

class IronSourceInterstitialAdapter(
    private val activityWeakReference: WeakReference<Activity>,
    internal val loadParams: IronSourceLoadParams
) : InterstitialAdapter() {

    /**
     * Kept as a field so the adapter holds it strongly; the registry keeps listeners only through
     * weak references, so without this the registration could disappear once the listener is
     * collected.
     */
    private val listener = Listener()

    override fun isReady(): Boolean = IronSource.isISDemandOnlyInterstitialReady(loadParams.instanceId)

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
        // adapter for the same id is turned away with ALREADY_LOADED instead of starting a load.
        if (IronSourceInterstitialManager.registerAdapter(loadParams.instanceId, listener)) {
            if (loadParams.payload != null) {
                IronSource.loadISDemandOnlyInterstitialWithAdm(
                    activity,
                    loadParams.instanceId,
                    loadParams.payload
                )
            } else {
                IronSource.loadISDemandOnlyInterstitial(activity, loadParams.instanceId)
            }
        } else {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(null, "ALREADY_LOADED"))
        }
    }

    /**
     * The activity argument is not passed on; IronSource shows the instance by its id alone.
     */
    override fun onShowed(activity: Activity) {
        IronSource.showISDemandOnlyInterstitial(loadParams.instanceId)
    }

    override fun onDestroy() {
        IronSourceInterstitialManager.unregisterAdapter(loadParams.instanceId, listener)
    }

    inner class Listener : InterstitialAdapterListener {
        override fun onInterstitialAdLoadFailed(instanceId: String, ironSourceError: IronSourceError) {
            XMediatorLogger.warning(Category.ironSource) {
                "Interstitial load failed for instance ${loadParams.instanceId}: $ironSourceError"
            }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(ironSourceError.errorCode))
        }

        override fun onInterstitialAdClosed(instanceId: String) {
            showListener?.onDismissed()
        }

        override fun onInterstitialAdShowFailed(instanceId: String, ironSourceError: IronSourceError) {
            XMediatorLogger.warning(Category.ironSource) {
                "Interstitial show failed for instance ${loadParams.instanceId}: $ironSourceError"
            }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(ironSourceError.errorCode))
        }

        override fun onInterstitialAdClicked(instanceId: String) {
            showListener?.onClicked()
        }

        override fun onInterstitialAdReady(instanceId: String) {
            loadListener?.onLoaded()
        }

        override fun onInterstitialAdOpened(instanceId: String) {
            showListener?.onShowed()
        }
    }
}

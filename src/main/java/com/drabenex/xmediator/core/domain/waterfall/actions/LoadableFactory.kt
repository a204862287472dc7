/*
 * Builds the network adapter for one waterfall instance, one implementation per full-screen ad
 * format. A caller picks the factory that matches the format and calls create with the wrapper of
 * the instance's network. Each implementation forwards the instance params, the Application and
 * the weak Activity reference to the wrapper's create method for its format. Whatever Either the
 * wrapper returns is passed back unchanged.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapper
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import java.lang.ref.WeakReference

/**
 * Creates the adapter of one ad format for a waterfall instance.
 */
internal interface LoadableFactory {
    /**
     * Only config.params reaches the wrapper in the implementations shown; the instance's id,
     * ecpm, confidence and timeout are not passed on.
     */
    suspend fun create(
        mediationNetworkWrapper: MediationNetworkWrapper,
        config: WaterfallAdapterConfiguration,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, Loadable>
}

internal class InterstitialLoadableFactory : LoadableFactory {
    override suspend fun create(
        mediationNetworkWrapper: MediationNetworkWrapper,
        config: WaterfallAdapterConfiguration,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, Loadable> =
        mediationNetworkWrapper.createInterstitialAdapter(config.params, application, activityWeakReference)
}

/**
 * Differs from the interstitial factory only in calling createRewardedAdapter, so picking the
 * wrong factory builds an adapter of the other format.
 */
internal class RewardedLoadableFactory : LoadableFactory {
    override suspend fun create(
        mediationNetworkWrapper: MediationNetworkWrapper,
        config: WaterfallAdapterConfiguration,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, Loadable> =
        mediationNetworkWrapper.createRewardedAdapter(config.params, application, activityWeakReference)
}

/*
 * Turns a mediation network into a banner Loadable for the waterfall. It hands the banner size
 * fixed at construction to the network wrapper's banner adapter creation, along with the adapter
 * configuration's params, the application and the weak activity reference, and wraps a created
 * adapter in BannerAdapterWrapper.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.banner.states.BannerAdapterWrapper
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapper
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import java.lang.ref.WeakReference

internal class BannerLoadableFactory(
    private val bannerSize: BannerSize
) :
    LoadableFactory {

    override suspend fun create(
        mediationNetworkWrapper: MediationNetworkWrapper,
        config: WaterfallAdapterConfiguration,
        application: Application,
        activityWeakReference: WeakReference<Activity?>
    ): Either<AdapterLoadError, Loadable> {
        // Both Either cases are mapped, so the caller gets either an error carrying the same
        // AdapterLoadError or a success holding the wrapped adapter.
        return when (val result =
            mediationNetworkWrapper.createBannerAdapter(
                bannerSize,
                config.params,
                application,
                activityWeakReference
            )) {
            is Either.Error -> {
                error(result.error)
            }
            is Either.Success -> {
                success(BannerAdapterWrapper(result.value))
            }
        }
    }

}

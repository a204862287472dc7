/*
 * Records how loading one adapter in a waterfall ended, as either a success holding the loaded
 * adapter or a failure holding its error, each with the load latency. Either variant turns into an
 * InstanceResult report that adds instance information taken from the adapter configuration.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration

internal sealed class AdapterLoadResult {

    data class Success(
        val latency: Duration,
        val adapter: Loadable,
        val creativeId: String?
    ) : AdapterLoadResult() {
        /**
         * Only latency and creativeId go into the report, not the loaded adapter.
         */
        internal fun toSuccessReport(config: WaterfallAdapterConfiguration): InstanceResult.Success = InstanceResult.Success(
            information = config.toInstanceInformation(),
            latency = latency,
            creativeId = creativeId,
        )
    }

    data class Failure(
        val latency: Duration,
        val adapterLoadError: AdapterLoadError
    ) : AdapterLoadResult() {
        /**
         * The AdapterLoadError is converted to an instance error before it goes into the report.
         */
        internal fun toFailureReport(config: WaterfallAdapterConfiguration): InstanceResult.Failure = InstanceResult.Failure(
            information = config.toInstanceInformation(),
            latency = latency,
            error = adapterLoadError.toInstanceError()
        )
    }
}

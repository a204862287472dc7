/*
 * Builds a MediationNetworkWrapper for a given network, passing it the dispatchers, stats
 * repository and consent repository held by this factory.
 */
package com.drabenex.xmediator.core.domain.mediation

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.utils.CoroutineDispatchers

internal class MediationNetworkWrapperFactory(
    private val coroutineDispatchers: CoroutineDispatchers,
    private val statsRepository: StatsRepository,
    private val consentRepository: CMPEnrichedConsentRepository,
) {
    /**
     * A new wrapper is constructed on every call; nothing is cached or reused between calls.
     */
    fun createFrom(mediationNetwork: MediationNetwork): MediationNetworkWrapper = MediationNetworkWrapper(mediationNetwork, coroutineDispatchers, statsRepository, consentRepository)
}

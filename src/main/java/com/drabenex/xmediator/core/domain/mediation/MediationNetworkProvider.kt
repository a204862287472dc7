/*
 * Resolves a network from its adapter class name, and reports a failure as an AdapterLoadError.
 */
package com.drabenex.xmediator.core.domain.mediation

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

interface MediationNetworkProvider {
    fun get(adapterClassName: String): Either<AdapterLoadError, MediationNetwork>
}

/*
 * Lets a network supply string key-value parameters for server-side bidding; without an override,
 * it reports UnsupportedType.
 */
package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

interface ServerBidderNetwork : MediationNetwork {
    fun createServerParams(): Either<AdapterLoadError, Map<String, String>> = Either.Error(AdapterLoadError.UnsupportedType)
}

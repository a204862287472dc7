/*
 * Records one client bidding attempt: the configuration used, either the resulting Prebid or an
 * InstanceError, and its latency.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.errors.InstanceError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.Prebid

data class ClientBidResult(
    val configuration: ClientBidConfiguration,
    val value: Either<InstanceError, Prebid>,
    val latency: Duration,
)

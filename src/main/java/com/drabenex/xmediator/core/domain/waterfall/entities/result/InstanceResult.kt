/*
 * Models each waterfall instance's outcome: Failure and Success extend Attempted and so carry
 * latency, while Unused holds only the instance information.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.result

import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.errors.InstanceError

sealed class InstanceResult {
    abstract val information: InstanceInformation

    data class Failure(
        override val information: InstanceInformation,
        override val latency: Duration,
        val error: InstanceError
    ) : Attempted()

    data class Success(
        override val information: InstanceInformation,
        override val latency: Duration,
        val creativeId: String?
    ) : Attempted()

    data class Unused(override val information: InstanceInformation) : InstanceResult()

    /**
     * Only Failure and Success extend this, so matching on Attempted is how callers reach latency.
     */
    sealed class Attempted : InstanceResult() {
        abstract val latency: Duration
    }
}

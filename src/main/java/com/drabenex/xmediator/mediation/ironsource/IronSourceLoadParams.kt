/*
 * Turns an instance's string params into IronSourceLoadParams, or into an InvalidConfiguration
 * error when the params can't be used.
 */
package com.drabenex.xmediator.mediation.ironsource

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * payload is the ad markup of a server bid; without it the instance is loaded by id alone.
 */
data class IronSourceLoadParams(val instanceId: String, val payload: String?) {
    companion object {
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, IronSourceLoadParams> {
            val instanceId = params["instance_id"]
            // isNullOrBlank rejects a missing, empty or whitespace-only instance_id alike.
            return if (instanceId.isNullOrBlank()) {
                error(AdapterLoadError.InvalidConfiguration)
            } else {
                // A blank payload is turned into null, so "payload": " " loads by id alone, just
                // as a missing payload does.
                success(IronSourceLoadParams(instanceId, params["payload"]?.takeIf { it.isNotBlank() }))
            }
        }
    }
}

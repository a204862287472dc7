/*
 * Validates an instance's params into UnityLoadParams. placement_id is required: a missing, empty
 * or blank value gives InvalidConfiguration. For example, {"placement_id": "  "} fails, while
 * {"placement_id": "itt"} succeeds.
 */
package com.drabenex.xmediator.mediation.unity

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

data class UnityLoadParams(val placementId: String) {
    companion object {
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, UnityLoadParams> {
            val placementId = params["placement_id"]
            return if (placementId.isNullOrBlank()) {
                error(AdapterLoadError.InvalidConfiguration)
            } else {
                success(UnityLoadParams(placementId))
            }
        }
    }
}

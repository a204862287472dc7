/*
 * Parses AdColony placement params into a zone id and returns an Either, so a bad config becomes a
 * load error instead of an exception.
 */
package com.drabenex.xmediator.mediation.adcolony

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * E.g. a blank zone_id fails, while zone_id "vz1" gives zoneId "vz1".
 */
data class AdColonyLoadParams(val zoneId: String) {

    companion object {
        /** A missing or blank zone_id fails with InvalidConfiguration. */
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, AdColonyLoadParams> =
            params["zone_id"]?.takeIf { it.isNotBlank() }
                ?.let { success(AdColonyLoadParams(zoneId = it)) }
                ?: error(AdapterLoadError.InvalidConfiguration)
    }
}

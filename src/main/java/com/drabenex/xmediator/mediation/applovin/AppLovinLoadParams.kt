/*
 * Parses the zone id that every AppLovin load needs.
 */
package com.drabenex.xmediator.mediation.applovin

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

data class AppLovinLoadParams(val zoneId: String) {

    companion object {
        /**
         * A missing or blank zone_id gives InvalidConfiguration. For example, zone_id = " " fails,
         * while any other non-blank value is kept as it is.
         */
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError, AppLovinLoadParams> =
            params["zone_id"]?.takeIf { it.isNotBlank() }
                ?.let { success(AppLovinLoadParams(zoneId = it)) }
                ?: error(AdapterLoadError.InvalidConfiguration)
    }
}

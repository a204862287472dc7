/*
 * Builds IronSource init parameters from an optional string map, yielding either the app key
 * wrapped in success or an InvalidConfiguration error.
 */
package com.drabenex.xmediator.mediation.ironsource

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

data class IronSourceInitParams(val appKey: String) {
    companion object {
        fun createFrom(params: Map<String, String>?): Either<AdapterLoadError, IronSourceInitParams> {
            val appKey = params?.get("app_key")
            // A null map, a missing "app_key" entry, an empty string or a whitespace-only key all
            // end up here as a configuration error.
            return if (appKey.isNullOrBlank()) {
                error(AdapterLoadError.InvalidConfiguration)
            } else {
                success(IronSourceInitParams(appKey))
            }
        }
    }
}

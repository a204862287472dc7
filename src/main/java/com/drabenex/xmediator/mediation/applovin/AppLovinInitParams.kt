/*
 * Parses the AppLovin init parameter map into typed params and requires a non-blank sdk_key.
 */
package com.drabenex.xmediator.mediation.applovin

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

data class AppLovinInitParams(val sdkKey: String, val isTest: Boolean, val isVerbose: Boolean) {

    companion object {
        /**
         * A null map or a missing or blank sdk_key gives InvalidConfiguration. The test and
         * verbose flags default to false, and toBoolean accepts only "true" in any letter case, so
         * test=TRUE gives true while test=1 gives false.
         */
        fun createFrom(params: Map<String, String>?): Either<AdapterLoadError, AppLovinInitParams> {
            params?.let { map ->
                val sdkKey = map["sdk_key"]
                val isTest = map["test"]?.toBoolean() ?: false
                val isVerbose = map["verbose"]?.toBoolean() ?: false

                if (!sdkKey.isNullOrBlank()) {
                    return success(AppLovinInitParams(sdkKey, isTest, isVerbose))
                }
            }

            return error(AdapterLoadError.InvalidConfiguration)
        }
    }
}

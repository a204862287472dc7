/*
 * Parses the raw string map into Unity init settings, requiring a game id and defaulting the two
 * flags to false.
 */
package com.drabenex.xmediator.mediation.unity

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

data class UnityInitParams(
    val gameId: String,
    val isTest: Boolean,
    val isVerbose: Boolean
) {
    companion object {
        fun createFrom(params: Map<String, String>?): Either<AdapterLoadError, UnityInitParams> =
            if (params != null) {
                val gameId = params["game_id"]
                // toBoolean is case-insensitive and maps any other text to false: "TRUE" gives
                // true, while "yes" or "1" give false, the same as a missing key.
                val isTest = params["test"]?.toBoolean() ?: false
                val isVerbose = params["verbose"]?.toBoolean() ?: false

                // A game id that is present but blank, such as " ", fails just like a missing one.
                // Both produce InvalidConfiguration, as a null map does.
                if (!gameId.isNullOrBlank()) {
                    success(
                        UnityInitParams(
                            gameId,
                            isTest,
                            isVerbose
                        )
                    )
                } else
                    error(AdapterLoadError.InvalidConfiguration)
            }
            else
                error(AdapterLoadError.InvalidConfiguration)
    }
}

/*
 * Turns an adapter load outcome into a named network initialization result. create maps
 * Either.Success to Success and Either.Error to Failure, converting the AdapterLoadError into an
 * InstanceError; both results keep the network name in the base class.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.errors.InstanceError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError

sealed class NetworkInitResult(val name: String) {
    class Success(name: String) : NetworkInitResult(name)
    class Failure(name: String, val error: InstanceError) : NetworkInitResult(name)

    companion object {
        fun create(
            name: String,
            result: Either<AdapterLoadError, Unit>
        ): NetworkInitResult {
            // Used as an expression with no else branch, so these two Either cases must cover
            // every outcome.
            return when (result) {
                is Either.Success -> Success(name)
                is Either.Error -> {
                    val error = result.error
                    Failure(
                        name = name,
                        error = error.toInstanceError()
                    )
                }
            }
        }
    }
}

/*
 * Reasons for a failed load. RequestFailed prefixes the HTTP error's message, for example: Request
 * failed: Socket timeout.
 */
package com.drabenex.xmediator.core.domain.core.errors

import com.drabenex.xmediator.core.domain.core.HttpError

/**
 * Why an ad load ended without an ad.
 */
sealed class LoadError(val message: String) {
    class RequestFailed(val httpError: HttpError) : LoadError("Request failed: ${httpError.message}") {
        override fun toString() = "RequestFailed(httpError=$httpError)"
    }

    object NoFill : LoadError("No fill")

    object AlreadyUsed : LoadError("Ad already used")

    /**
     * Singletons print their simple name, such as NoFill.
     */
    override fun toString(): String = this::class.java.simpleName
}

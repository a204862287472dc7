/*
 * Sealed error for failed shows. ShowFailed keeps the network's optional code and message as
 * adapterCode and errorName.
 */
package com.drabenex.xmediator.core.domain.mediation.errors

/**
 * Why an adapter could not show its ad.
 */
sealed class AdapterShowError {
    class ShowFailed(errorCode: Int? = null, message: String? = null) : AdapterShowError() {
        val adapterCode: Int? = errorCode
        val errorName: String? = message

        override fun toString() = "ShowFailed(adapterCode=$adapterCode, errorName=$errorName)"
    }
}

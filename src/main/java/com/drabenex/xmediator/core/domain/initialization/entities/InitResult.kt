/*
 * Models an initialization outcome: either a success carrying a session ID, or one of two fixed
 * errors, each with a numeric code and message.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

sealed class InitResult {
    data class Success(val sessionId: String) : InitResult()
    /**
     * Error subtypes are singletons with constant codes, 1 and 2, so callers can match them by
     * identity.
     */
    sealed class Error : InitResult() {
        abstract val errorCode: Int
        abstract val message: String
        object RequestFailed : Error() {
            override val errorCode: Int = 1
            override val message: String = "Initialization request failed."
        }

        object ReInit : Error() {
            override val errorCode: Int = 2
            override val message: String = "SDK already initialized."
        }
    }
}

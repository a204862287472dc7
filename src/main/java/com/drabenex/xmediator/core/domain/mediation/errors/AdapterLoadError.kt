/*
 * Defines, as a sealed hierarchy, the ways an adapter can fail to initialize, be created or load,
 * and converts each case into the matching InstanceError. RequestFailed renames its constructor
 * arguments into adapterCode, errorName and reason. Of the other cases, only Skipped carries data.
 */
package com.drabenex.xmediator.core.domain.mediation.errors

import com.drabenex.xmediator.core.domain.core.errors.InstanceError

/**
 * Why an adapter could not be initialized, created or loaded.
 */
sealed class AdapterLoadError {
    // Readable form for logs.
    val message: String get() = toString()

    /**
     * The network failed the request. errorId and message both name the error; errorMessage is
     * the network's own text.
     */
    class RequestFailed(
        errorCode: Int? = null,
        message: String? = null,
        errorId: String? = null,
        errorMessage: String? = null,
    ) : AdapterLoadError() {
        val adapterCode: Int? = errorCode
        // errorId takes priority: errorId "A" with message "B" gives errorName "A", and message is
        // used only when errorId is null.
        val errorName: String? = errorId ?: message
        val reason: String? = errorMessage

        // Overridden because RequestFailed is a plain class; without it, message would show only
        // the class name and hash.
        override fun toString() = "RequestFailed(adapterCode=$adapterCode, errorName=$errorName, reason=$reason)"
    }

    data object InitTimeout : AdapterLoadError()
    data object Timeout : AdapterLoadError()
    data object Initialization : AdapterLoadError()
    data object InvalidConfiguration : AdapterLoadError()
    data object InvalidClassname : AdapterLoadError()
    data object ReInitialization : AdapterLoadError()
    data object UnsupportedType : AdapterLoadError()
    data class Skipped(val reason: String) : AdapterLoadError()
    data object Unexpected : AdapterLoadError()
}

/**
 * As an expression over a sealed class, this when must be exhaustive, so a new AdapterLoadError
 * case will not compile until it is mapped here.
 */
fun AdapterLoadError.toInstanceError() =
    when (this) {
        is AdapterLoadError.RequestFailed -> InstanceError.LoadFailed(adapterCode, errorName, reason)
        AdapterLoadError.InitTimeout -> InstanceError.InitTimeout
        AdapterLoadError.Timeout -> InstanceError.Timeout
        AdapterLoadError.Initialization -> InstanceError.InitializationFailed
        AdapterLoadError.InvalidConfiguration -> InstanceError.InvalidConfiguration("")
        AdapterLoadError.InvalidClassname -> InstanceError.InvalidClassname
        AdapterLoadError.ReInitialization -> InstanceError.ReinitializationUnsupported
        AdapterLoadError.UnsupportedType -> InstanceError.UnsupportedType
        is AdapterLoadError.Skipped -> InstanceError.Skipped(reason)
        AdapterLoadError.Unexpected -> InstanceError.Unexpected
    }

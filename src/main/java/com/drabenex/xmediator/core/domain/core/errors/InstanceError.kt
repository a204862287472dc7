/*
 * Lists per-instance failure reasons as a sealed hierarchy. Fixed causes are singletons, while
 * causes carrying a code, key or reason are classes. Each one builds a human-readable message.
 */
package com.drabenex.xmediator.core.domain.core.errors

/**
 * Why one network instance (a waterfall instance, a bid or a network init) gave no result.
 */
sealed class InstanceError(val message: String) {
    /**
     * Every field may be null, and nulls are printed as is. For example, the message reads: Load
     * failed (code: null, name: null, reason: timeout).
     */
    class LoadFailed(val adapterCode: Int?, val errorName: String?, val reason: String?) :
        InstanceError("Load failed (code: $adapterCode, name: $errorName, reason: $reason)") {
        override fun toString() = "LoadFailed(adapterCode=$adapterCode, errorName=$errorName, reason=$reason)"
    }

    object InitTimeout : InstanceError("Network initialization timed out")

    object Timeout : InstanceError("Timed out")

    object InitializationFailed : InstanceError("Network initialization failed")

    class InvalidConfiguration(val key: String) : InstanceError("Invalid configuration: $key") {
        override fun toString() = "InvalidConfiguration(key=$key)"
    }

    object InvalidClassname : InstanceError("Network class not found")

    object ReinitializationUnsupported : InstanceError("Network does not support reinitialization")

    object UnsupportedType : InstanceError("Network does not support this ad type")

    class Skipped(val reason: String) : InstanceError("Skipped: $reason") {
        override fun toString() = "Skipped(reason=$reason)"
    }

    object Unexpected : InstanceError("Unexpected error")

    /**
     * Singletons print their simple class name, such as InitTimeout. The classes override toString
     * to add their fields.
     */
    override fun toString(): String = this::class.java.simpleName
}

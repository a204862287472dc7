/*
 * Holds the API base host as a mutable global, also exposed as a static for Java.
 */
package com.drabenex.xmediator.core.utils

internal object HostSupplier {
    @JvmStatic
    var host: String = "https://api.mediation.example"
}

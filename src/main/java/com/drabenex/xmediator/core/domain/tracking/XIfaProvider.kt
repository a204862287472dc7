/*
 * A suspending call that yields the install identifier as a string.
 */
package com.drabenex.xmediator.core.domain.tracking

/**
 * Provides the SDK's own identifier for this install, kept across sessions.
 */
interface XIfaProvider {
    suspend fun provide(): String
}

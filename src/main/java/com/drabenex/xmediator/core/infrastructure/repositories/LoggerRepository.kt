/*
 * Defines storing and clearing of remote logging settings taken from init toggles.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

/** Keeps the remote logging settings that arrive as init toggles. */
internal interface LoggerRepository {
    fun save(toggles: Set<String>)

    fun clear()
}

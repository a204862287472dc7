/*
 * A process-wide in-memory map from random keys to client bid params.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the params of client bids on the device: a prebid carries only the key, and the adapter
 * that loads the bid takes the params back with it.
 */
internal object LocalParamsPrebidRepository {
    /**
     * ConcurrentHashMap lets bidders store and adapters take from different threads; entries are
     * lost when the process ends.
     */
    private val paramsByKey = ConcurrentHashMap<String, Map<String, Any>>()

    fun store(params: Map<String, Any>): String {
        // A random UUID key makes a collision between two stored bids practically impossible.
        val key = UUID.randomUUID().toString()
        paramsByKey[key] = params
        return key
    }

    /** Each bid is loaded once, so its params are removed when taken; null for an unknown key. */
    fun take(key: String): Map<String, Any>? = paramsByKey.remove(key)
}

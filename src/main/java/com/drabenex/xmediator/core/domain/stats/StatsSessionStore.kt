/*
 * Keeps in-memory statistics for one session, tagged with a random UUID made when the store is
 * created. Callers record eCPMs per placement, request latencies, initialized networks with their
 * init times and request counts per placement, then read back averages, counts and lists. All
 * collections are concurrent types, so calls may come from different threads.
 */
package com.drabenex.xmediator.core.domain.stats

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

internal class StatsSessionStore {
    val sessionId = UUID.randomUUID().toString()
    private val placementIdEcpmsMap = ConcurrentHashMap<String, ConcurrentLinkedQueue<Float>>()
    private val initializedNetworks = ConcurrentHashMap<String, Long>()
    private val roundTripLatencies = ConcurrentLinkedQueue<Long>()
    private val placementIdRequestsCount = ConcurrentHashMap<String, AtomicInteger>()

    fun addSuccessEcpm(placementId: String, ecpm: Float) {
        // Each placement gets its own queue on first use, and keepLast(100) is applied to it after
        // every add.
        val ecpms = placementIdEcpmsMap.getOrPut(placementId) { ConcurrentLinkedQueue() }
        ecpms.add(ecpm)
        ecpms.keepLast(100)
    }

    fun addRequestRoundTripLatency(latency: Long) {
        roundTripLatencies.offer(latency)
        roundTripLatencies.keepLast(10)
    }

    fun addInitializedNetwork(network: String, rtt : Long = 0) {
        initializedNetworks[network] = rtt
    }

    fun incrementRequestCount(placementId: String) {
        // putIfAbsent keeps any existing counter, so two first calls for one placement increment
        // the same counter.
        placementIdRequestsCount.putIfAbsent(placementId, AtomicInteger(0))
        placementIdRequestsCount[placementId]?.incrementAndGet()
    }

    fun getRequestCount(placementId: String): Int? {
        return placementIdRequestsCount[placementId]?.get()
    }

    fun getAverageRequestRoundTripLatency(): Long? {
        return if (roundTripLatencies.isEmpty()) {
            null
        } else {
            roundTripLatencies.average().toLong()
        }
    }

    fun getAverageInitRoundTripLatency(): Long? {
        return if (initializedNetworks.isEmpty()) {
            null
        } else {
            // Networks added without an rtt count as 0, so init times 100 and 0 average to 50.
            initializedNetworks.values.average().toLong()
        }
    }

    fun getInitializedNetworks(): List<String> = initializedNetworks.keys.toList()
    /**
     * Returns the live map, so callers see later additions.
     */
    fun getInitializedNetworksDetailed(): Map<String, Long> = initializedNetworks
    fun getSuccessEcpms(placementId: String): List<Float> = placementIdEcpmsMap[placementId]?.toList() ?: emptyList()
}

/*
 * Collects in-session events and answers per-placement stat queries for waterfall requests.
 */
package com.drabenex.xmediator.core.domain.stats

import android.content.Context

/**
 * Session stats (requests, latencies, initialized networks, filled eCPMs) and, when enabled,
 * historic stats kept on the device.
 */
interface StatsRepository {
    // Opens the local store when historic stats are enabled.
    fun initialize(context: Context)

    // Drops outdated historic results; runs once the session params are known.
    suspend fun start()

    fun addInitializedNetwork(network: String, rtt: Long)

    /**
     * Counts are kept per placement id.
     */
    fun incrementRequestCount(placementId: String)

    fun addRequestRoundTripLatency(latency: Long)

    /**
     * Suspends because the result may also be written to historic storage.
     */
    suspend fun addWaterfallResult(statsWaterfallResult: StatsWaterfallResult)

    /**
     * The keys come from AdStatsKeys. A stat with no value is left out of the map.
     */
    suspend fun getAdStats(placementId: String): Map<String, Any>

    fun getInitializedNetworks(): List<String>

    // Initialized networks with their init time in ms.
    fun getNetworks(): Map<String, Long>
}

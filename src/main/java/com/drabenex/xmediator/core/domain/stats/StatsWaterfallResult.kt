/*
 * Converts filled-waterfall results into the shapes the stats code uses: a stored entity with
 * timestamp and session, eCPM summary maps under a key prefix, and lists of network and eCPM maps,
 * whole or grouped per session. keepLast trims a concurrent queue to its newest elements.
 */
package com.drabenex.xmediator.core.domain.stats

import com.drabenex.xmediator.core.infrastructure.room.WaterfallNetwork
import com.drabenex.xmediator.core.infrastructure.room.WaterfallResultEntity
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A filled waterfall: the network that filled the placement and its eCPM.
 */
data class StatsWaterfallResult(
    val placementId: String,
    val network: String,
    val ecpm: Float,
)

// Results are only recorded on a fill, which is the ad the app goes on to show.
internal fun StatsWaterfallResult.toWaterfallResultEntity(timestamp: Long, session: Long) = WaterfallResultEntity(
    placementId = placementId,
    network = network,
    ecpm = ecpm,
    timestamp = timestamp,
    session = session,
    hasImpression = true,
)

/**
 * Count, average, min and max of the eCPMs, keys starting with prefix; empty for no eCPMs.
 */
internal fun List<Float>.toEcpmStatsMap(prefix: String): Map<String, Any> =
    if (isEmpty()) {
        /**
         * The empty case must stay separate, because min() and max() throw on an empty list.
         */
        emptyMap()
    } else {
        // With prefix "session_" and eCPMs [0.5, 1.5, 4.0] this gives count 3, avg 2.0 (computed
        // as a Double, then converted to Float), min 0.5 and max 4.0.
        mapOf(
            "${prefix}ecpm_count" to size,
            "${prefix}ecpm_avg" to average().toFloat(),
            "${prefix}ecpm_min" to min(),
            "${prefix}ecpm_max" to max(),
        )
    }

// One map per result: its network and eCPM.
internal fun List<WaterfallNetwork>.getSessionNetworkMap(): List<Map<String, Any>> =
    map { mapOf("network" to it.network, "ecpm" to it.ecpm) }

// One map per session, in the order the sessions come: the session number and its results.
internal fun List<WaterfallNetwork>.getPreviousSessionNetworkMap(): List<Map<String, Any>> =
    groupBy { it.session }.map { (session, results) -> mapOf("session" to session, "results" to results.getSessionNetworkMap()) }

// Drops the oldest elements until at most count are left.
internal fun <T> ConcurrentLinkedQueue<T>.keepLast(count: Int) {
    // poll removes from the head, where the oldest elements are. For example, five elements and
    // count 3 leave the newest three, and a count of 0 empties the queue.
    while (size > count) poll()
}

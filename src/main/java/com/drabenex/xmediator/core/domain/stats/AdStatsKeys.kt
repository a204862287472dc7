/*
 * SESSION_PREFIX goes to toEcpmStatsMap. getTrackStatKey("request_count") gives
 * "stats_request_count".
 */
package com.drabenex.xmediator.core.domain.stats

/**
 * Names of the ad stats sent with waterfall requests, and their names in tracking params.
 */
object AdStatsKeys {
    const val REQUEST_COUNT = "request_count"
    const val AVERAGE_REQUEST_LATENCY = "avg_request_latency"
    const val AVERAGE_INIT_LATENCY = "avg_init_latency"
    const val SESSION_PREFIX = "session_"
    const val SESSION_CPM = "session_cpm"
    const val PREVIOUS_SESSIONS_CPM = "previous_sessions_cpm"
    const val ELAPSED_TIME = "elapsed_time"

    fun getTrackStatKey(key: String): String = "stats_$key"
}

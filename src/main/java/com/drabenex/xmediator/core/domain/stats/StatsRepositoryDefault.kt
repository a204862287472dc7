/*
 * Implements StatsRepository by writing every event to the in-memory session store, and also
 * sending waterfall results to the local store when it exists. getAdStats merges both sources into
 * one flat map keyed by AdStatsKeys. initialize must run before historic data is used, and until
 * then every historic step is skipped.
 */
package com.drabenex.xmediator.core.domain.stats

import android.content.Context
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import kotlinx.coroutines.withContext

/**
 * Session stats live in memory; historic stats come from the local store, which exists only when
 * the xmediator_historic_stats_enabled toggle is on at initialize.
 */
internal class StatsRepositoryDefault(
    private val sessionStore: StatsSessionStore = StatsSessionStore(),
    private val coroutineDispatchers: CoroutineDispatchers = CoroutineDispatchers(),
    private val createLocalStore: (Context) -> StatsLocalStore? = { StatsLocalStore.createInstance(it) },
) : StatsRepository {

    // Written by initialize and read by coroutines on other threads. Volatile makes the new store
    // visible to them.
    @Volatile
    private var localStore: StatsLocalStore? = null

    override fun initialize(context: Context) {
        // A null from the factory leaves historic stats off. Calling initialize again replaces the
        // store.
        localStore = createLocalStore(context)
    }

    override suspend fun start() {
        localStore?.start()
    }

    override fun addInitializedNetwork(network: String, rtt: Long) = sessionStore.addInitializedNetwork(network, rtt)

    override fun incrementRequestCount(placementId: String) = sessionStore.incrementRequestCount(placementId)

    override fun addRequestRoundTripLatency(latency: Long) = sessionStore.addRequestRoundTripLatency(latency)

    // The eCPM always goes to the session store. The local store gets the result only when it
    // exists.
    override suspend fun addWaterfallResult(statsWaterfallResult: StatsWaterfallResult) {
        sessionStore.addSuccessEcpm(statsWaterfallResult.placementId, statsWaterfallResult.ecpm)
        localStore?.addWaterfallResult(statsWaterfallResult)
    }

    override suspend fun getAdStats(placementId: String): Map<String, Any> {
        val stats = mutableMapOf<String, Any>()
        // Session stats are added only when the store has a value. For example, when
        // getRequestCount gives null, request_count is absent rather than 0.
        sessionStore.getRequestCount(placementId)?.let { stats[AdStatsKeys.REQUEST_COUNT] = it }
        sessionStore.getAverageRequestRoundTripLatency()?.let { stats[AdStatsKeys.AVERAGE_REQUEST_LATENCY] = it }
        sessionStore.getAverageInitRoundTripLatency()?.let { stats[AdStatsKeys.AVERAGE_INIT_LATENCY] = it }
        // For eCPMs [1.0, 3.0] this adds session_ecpm_count 2, session_ecpm_avg 2.0,
        // session_ecpm_min 1.0 and session_ecpm_max 3.0.
        stats.putAll(sessionStore.getSuccessEcpms(placementId).toEcpmStatsMap(AdStatsKeys.SESSION_PREFIX))
        localStore?.let { store ->
            // The historic query is blocking, so it is kept off the caller's thread.
            withContext(coroutineDispatchers.io) {
                // Historic entries are put after the session ones, so a key present in both ends
                // up with the historic value.
                stats.putAll(store.getAdStats(placementId))
                // Empty results are left out rather than added as empty values.
                store.getSessionCpm(placementId).takeIf { it.isNotEmpty() }?.let { stats[AdStatsKeys.SESSION_CPM] = it }
                store.getPreviousSessionCpm(placementId).takeIf { it.isNotEmpty() }
                    ?.let { stats[AdStatsKeys.PREVIOUS_SESSIONS_CPM] = it }
                store.getElapsedTime(placementId)?.let { stats[AdStatsKeys.ELAPSED_TIME] = it }
            }
        }
        return stats
    }

    override fun getInitializedNetworks(): List<String> = sessionStore.getInitializedNetworks()

    override fun getNetworks(): Map<String, Long> = sessionStore.getInitializedNetworksDetailed().toMap()
}

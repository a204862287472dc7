/*
 * Stores waterfall results per placement in a Room table and derives eCPM statistics from them.
 * Each result is saved with the current time and session number, then the historic stats for that
 * placement are recomputed into cachedMap, which getAdStats serves and fills on a miss. The
 * session number starts at 0 and is replaced asynchronously at construction, so it is only settled
 * once that launch has run. Calling start prunes rows older than the maximum history window, and
 * createInstance gives null when local stats are toggled off.
 */
package com.drabenex.xmediator.core.domain.stats

import android.content.Context
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.room.WaterfallResultsDao
import com.drabenex.xmediator.core.infrastructure.room.XMediatorDatabase
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatsLocalStore private constructor(
    database: XMediatorDatabase,
    private val coroutineContext: CoroutineContext,
    private val getEpochHoursFromNow: (hours: Int) -> Long
) {

    private val currentSession = AtomicLong(0)
    private var waterfallResultsDao: WaterfallResultsDao = database.waterfallResultDao()

    private val cachedMap = ConcurrentHashMap<String, Map<String, Any>>()

    init {
        // The new session number follows the last stored one
        CoroutineScope(coroutineContext).launch {
            // With nothing stored the DAO gives null and numbering starts at 0; a last stored
            // count of 4 gives session 5.
            currentSession.set((waterfallResultsDao.getLastSessionCount() ?: -1) + 1)
        }
    }

    suspend fun start() = withContext(coroutineContext) {
        deleteOutdatedResults()
    }

    private suspend fun deleteOutdatedResults() {
        // The limit is now minus maxHistoryHours in epoch milliseconds with the default clock,
        // e.g. 48 hours back.
        waterfallResultsDao.deleteOutdatedResults(
            epochLimit = getEpochHoursFromNow(SessionParamsRepositoryDefault.statsParams.maxHistoryHours)
        )
    }

    suspend fun addWaterfallResult(statsWaterfallResult: StatsWaterfallResult) =
        withContext(coroutineContext) {
            waterfallResultsDao.addResult(
                entity = statsWaterfallResult.toWaterfallResultEntity(
                    Date().time,
                    currentSession.get()
                )
            )
            // Runs after the insert so the new result is part of the recomputed historic map.
            calculateHistoricMap(statsWaterfallResult.placementId)
        }

    fun getAdStats(placementId: String): Map<String, Any> {
        var map = cachedMap[placementId]
        // A miss is computed synchronously on the caller's thread, and two concurrent misses may
        // both compute, with the last put kept.
        if (map == null) {
            map = getHistoricStatsMap(placementId)
            cachedMap[placementId] = map
        }
        return map
    }

    suspend fun getSessionCpm(
        placementId: String, maxRecords: Int = 3
    ): List<Map<String, Any>> = withContext(coroutineContext) {
        // With no lifecycle rows for this placement in the current session, the results query is
        // skipped and an empty list is returned.
        if (waterfallResultsDao.getLifecycleCount(currentSession.get(), placementId) < 1) {
            emptyList()
        } else {
            waterfallResultsDao.getResultsCurrentSessions(
                placementId,
                currentSession.get(),
                maxRecords
            ).getSessionNetworkMap()
        }
    }

    suspend fun getPreviousSessionCpm(
        placementId: String,
        maxSessions: Int = 3
    ): List<Map<String, Any>> =
        withContext(coroutineContext) {
            waterfallResultsDao.getResultsPreviousSessions(
                placementId,
                currentSession.get(),
                maxSessions
            ).getPreviousSessionNetworkMap().let { list ->
                if (list.isNotEmpty()) list.subList(0, min(maxSessions, list.size))
                else emptyList()
            }
        }

    /**
     * Gives milliseconds since the last stored call, or null if none, and runs in the caller's
     * context rather than coroutineContext.
     */
    suspend fun getElapsedTime(placementId: String): Long? =
        waterfallResultsDao.getTimestampLastCall(placementId)
            ?.let { ts -> Date().time - ts }

    private suspend fun calculateHistoricMap(placementId: String) = withContext(coroutineContext) {
        cachedMap[placementId] = getHistoricStatsMap(placementId)
    }

    /**
     * Uses the historyHours window, not maxHistoryHours, and prefixes the stat keys with "hist_".
     */
    private fun getHistoricStatsMap(placementId: String) =
        waterfallResultsDao.getEcpmsById(
            placementId,
            getEpochHoursFromNow(SessionParamsRepositoryDefault.statsParams.historyHours)
        )
            .map { it.toFloat() }
            .toEcpmStatsMap("hist_")

    companion object {
        fun createInstance(
            context: Context,
            database: XMediatorDatabase = XMediatorDatabase.getInstance(context),
            coroutineContext: CoroutineContext = CoroutineDispatchers().io,
            getEpochHoursFromNow: (hours: Int) -> Long = { hours ->
                Date().time - TimeUnit.HOURS.toMillis(hours.toLong())
            },
        ) = if (XMediatorToggles.statsLocalEnabled) {
            StatsLocalStore(database, coroutineContext, getEpochHoursFromNow)
        } else {
            null
        }
    }
}

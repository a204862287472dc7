/*
 * Room queries over WaterfallResultEntity rows, each tied to a placement and a numeric session.
 * The reads return recent network and eCPM rows for the current session or the latest earlier
 * sessions, first and last call timestamps, per-session counts and eCPMs of rows with an
 * impression. Inserts replace rows on conflict, and a delete prunes old rows while keeping the
 * newest ones. Earlier sessions are found by comparing session numbers, so a higher number counts
 * as more recent.
 */
package com.drabenex.xmediator.core.infrastructure.room

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
internal interface WaterfallResultsDao {

    /**
     * Up to maxResults rows (default 3) from this exact session, newest id first.
     */
    @Query("SELECT network, ecpm, session FROM WaterfallResultEntity WHERE placementId = :placementId AND session = :currentSession ORDER BY id DESC LIMIT :maxResults")
    suspend fun getResultsCurrentSessions(
        placementId: String,
        currentSession: Long,
        maxResults: Int = 3
    ): List<WaterfallNetwork>

    /**
     * The inner query picks the maxSessions highest distinct sessions below currentSession, and
     * all of their rows are returned, newest session first and then newest id. E.g. sessions 1, 3,
     * 4, 5 with current 6 and the default 3 give every row of 5, 4 and 3.
     */
    @Query(
        "SELECT network, ecpm, session FROM WaterfallResultEntity WHERE placementId = :placementId AND session IN (" +
                " SELECT DISTINCT session FROM WaterfallResultEntity WHERE placementId = :placementId AND session < :currentSession" +
                " ORDER BY session DESC LIMIT :maxSessions) ORDER BY session DESC, id DESC"
    )
    suspend fun getResultsPreviousSessions(
        placementId: String,
        currentSession: Long,
        maxSessions: Int = 3
    ): List<WaterfallNetwork>

    /**
     * Earliest timestamp of the latest earlier session. With no earlier session, MAX yields NULL,
     * session = NULL matches nothing, and IFNULL turns the empty MIN into 0.
     */
    @Query(
        "SELECT IFNULL(MIN(timestamp), 0) FROM WaterfallResultEntity WHERE placementId = :placementId AND session = (" +
                " SELECT MAX(session) FROM WaterfallResultEntity WHERE placementId = :placementId AND session < :currentSession)"
    )
    suspend fun getTimestampFirstCallFromPreviousSession(
        currentSession: Long,
        placementId: String
    ): Long

    /**
     * Null when the placement has no rows.
     */
    @Query("SELECT MAX(timestamp) FROM WaterfallResultEntity WHERE placementId = :placementId")
    suspend fun getTimestampLastCall(placementId: String): Long?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addResult(entity: WaterfallResultEntity)

    /**
     * Highest session across all placements; null on an empty table.
     */
    @Query("SELECT MAX(session) FROM WaterfallResultEntity")
    suspend fun getLastSessionCount(): Long?

    @Query(
        "Delete from WaterfallResultEntity WHERE waterfallResultEntity.timestamp < :epochLimit" +
                " AND waterfallResultEntity.id NOT IN (" +
                " SELECT waterfallResultEntity.id FROM WaterfallResultEntity ORDER BY waterfallResultEntity.id DESC LIMIT :rowsLimit)"
    )
    /**
     * A row is deleted only if it is older than epochLimit and not among the rowsLimit highest ids
     * (default 3000). So the newest rows survive whatever their age, and nothing goes while the
     * table holds no more than rowsLimit rows.
     */
    suspend fun deleteOutdatedResults(
        rowsLimit: Int = 3000,
        epochLimit: Long
    )

    @Query("SELECT COUNT(*) FROM WaterfallResultEntity WHERE session = :currentSession AND placementId = :placementId")
    suspend fun getLifecycleCount(currentSession: Long, placementId: String): Long

    /**
     * Spans all placements, unlike the current-session lookup below; null when no earlier session
     * has rows.
     */
    @Query("SELECT MAX(timestamp) FROM WaterfallResultEntity WHERE session < :currentSession")
    suspend fun getLastAdTimestampPrevious(currentSession: Long): Long?

    @Query("SELECT MAX(timestamp) FROM WaterfallResultEntity WHERE session = :currentSession AND placementId = :placementId")
    suspend fun getLastAdTimestampCurrent(
        currentSession: Long,
        placementId: String
    ): Long?

    @Transaction
    @Query("SELECT DISTINCT waterfallResultEntity.placementId FROM WaterfallResultEntity")
    suspend fun getPlacementIds(): List<String>

    /**
     * Not a suspend function, so the query blocks the calling thread. Only rows with hasImpression
     * = 1 and a timestamp at or after epochLimit are included.
     */
    @Query("SELECT waterfallResultEntity.ecpm FROM WaterfallResultEntity WHERE waterfallResultEntity.hasImpression == 1 AND waterfallResultEntity.placementId == :placementId AND waterfallResultEntity.timestamp >= :epochLimit")
    fun getEcpmsById(placementId: String, epochLimit: Long): List<Float>
}

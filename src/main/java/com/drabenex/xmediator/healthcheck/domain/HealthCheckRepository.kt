/*
 * Room DAO over the Event table: trackers insert events, prune old events by type and count what
 * remains.
 */
package com.drabenex.xmediator.healthcheck.domain

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.drabenex.xmediator.healthcheck.infrastructure.database.Event

/** Health events kept in Room; Room writes the implementation. */
@Dao
interface HealthCheckRepository {
    @Insert
    suspend fun addEvent(event: Event)

    /** Deletes events of this type dated before epochLimit (epoch milliseconds). */
    @Query("DELETE FROM Event WHERE type = :type AND date < :epochLimit")
    suspend fun deleteOutdatedEvents(epochLimit: Long, type: Int)

    /**
     * A type with no rows counts as 0.
     */
    @Query("SELECT COUNT(*) FROM Event WHERE type = :type")
    suspend fun getEventCountByType(type: Int): Int?
}

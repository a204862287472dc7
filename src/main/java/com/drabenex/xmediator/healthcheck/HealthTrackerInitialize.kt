/*
 * Starts each tracker in HealthTracker.trackers in turn against one shared repository, so a slow
 * tracker delays the next. getEpochDaysFromNow works on a clone and leaves the caller's Calendar
 * unchanged. E.g. a today at day 40 of the year with days 7 gives the millis of day 33 at the same
 * time of day.
 */
package com.drabenex.xmediator.healthcheck

import android.app.Application
import android.util.Log
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckDatabase
import java.util.Calendar

/**
 * Hands every tracker the shared repository. A tracker that fails to start is reported to
 * HealthTracker.logger and the others still start.
 */
internal suspend fun healthTrackerInitialize(application: Application) {
    // The database is built on the first call; later calls reuse it.
    val repository = HealthCheckDatabase.getInstance(application).healthCheckRepository()
    HealthTracker.trackers.forEach { tracker ->
        try {
            tracker.initialize(repository)
        } catch (e: Exception) {
            HealthTracker.logger("${tracker.javaClass.simpleName} failed to start: ${e.message}")
        }
    }
}

/** Epoch milliseconds of the moment `days` days before `today`. */
internal fun getEpochDaysFromNow(today: Calendar, days: Int): Long =
    (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -days) }.timeInMillis

/** The default HealthTracker.logger: writes to logcat. */
internal object HealthTrackerLogger {
    /**
     * The operator lets the object be called like a function, as HealthTrackerLogger(message).
     */
    operator fun invoke(message: String) {
        Log.w("HealthTracker", message)
    }
}

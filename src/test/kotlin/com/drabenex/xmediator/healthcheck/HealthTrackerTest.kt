/*
 * Checks that crash and ANR counts are kept in the shared health-check database. Trackers built
 * afresh over that database therefore report the same numbers, and events older than the counted
 * window are left out. The first trackers come from Sdk.init with the health toggle; a second
 * CrashTracker and AnrTracker are then built to model a restart. Counts are read both from tracker
 * reports and from the total_ keys published in DeviceProperties.
 */
package com.drabenex.xmediator.healthcheck

import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.xmediator.core.infrastructure.errortracking.Sdk
import com.drabenex.xmediator.healthcheck.domain.EventType
import com.drabenex.xmediator.healthcheck.infrastructure.database.Event
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckDatabase
import com.drabenex.xmediator.healthcheck.infrastructure.trackers.AnrTracker
import com.drabenex.xmediator.healthcheck.infrastructure.trackers.CrashTracker
import com.github.anrwatchdog.ANRWatchDog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HealthTrackerTest {
    /**
     * This reads only the total_ keys under unset, so other properties stored there don't affect
     * the comparisons.
     */
    private fun counts() = DeviceProperties.getProperties()["unset"].orEmpty().filterKeys { it.startsWith("total_") }

    @Test
    fun crashAndAnrCountsSurviveARestartAndOldEventsArePruned() {
        val repository = HealthCheckDatabase.getInstance(Sdk.app).healthCheckRepository()
        val eightDaysAgo = System.currentTimeMillis() - 8 * 24 * 3600 * 1000L
        // One event of every type is dated eight days back; the zero totals below show that these
        // fall outside the counted window.
        runBlocking { EventType.values().forEach { repository.addEvent(Event(type = it.ordinal, metadata = null, date = eightDaysAgo)) } }
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        // The first watchdog times out after 100 ms so it can catch the stalled looper. The second
        // has a 60 s timeout, so it can't fire while its tracker is checked.
        val watchDogs = listOf(ANRWatchDog(100), ANRWatchDog(60_000))
        try {
            Sdk.init(external = "xmediator_health_tracking_enabled")
            // Sdk.init installs the tracker in the background, so this waits until the tracker is
            // the default handler.
            val crashTracker = Sdk.await { Thread.getDefaultUncaughtExceptionHandler() as? CrashTracker }
            assertEquals(mapOf("total_anr" to 0, "total_crash" to 0), counts())
            val crash = IllegalStateException("boom")
            crashTracker.uncaughtException(Thread.currentThread(), crash)
            // The crash is forwarded to the handler that was in place before init.
            assertEquals(listOf(crash), handedOn)

            // Restart: new trackers over the same database.
            val anrTracker = AnrTracker(anrWatchDog = watchDogs[0], logger = {})
            val restartedCrashTracker = CrashTracker()
            runBlocking { anrTracker.initialize(repository); restartedCrashTracker.initialize(repository) }
            assertEquals(mapOf("total_crash" to 1), restartedCrashTracker.getReport())
            assertEquals(1, counts()["total_crash"])
            // The main looper stands still: the watchdog reports an ANR.
            Sdk.await(idle = false) { counts()["total_anr"]?.takeIf { it == 1 } }
            // Stopping the first watchdog keeps it from recording a second ANR before the report
            // is read.
            watchDogs[0].interrupt()
            assertEquals(mapOf("total_anr" to 1), anrTracker.getReport())

            val restartedAnrTracker = AnrTracker(anrWatchDog = watchDogs[1], logger = {})
            runBlocking { restartedAnrTracker.initialize(repository) }
            // A fresh tracker over the same rows reads back the ANR that the first tracker
            // recorded.
            assertEquals(mapOf("total_anr" to 1), restartedAnrTracker.getReport())
        } finally {
            // The watchdogs are threads, so both are stopped and the global handler restored even
            // on failure.
            watchDogs.forEach { it.interrupt() }
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}

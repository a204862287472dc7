/*
 * Runs the Room DAOs against in-memory databases under Robolectric and checks what the stats and
 * health layers build from the stored rows. The stats test seeds waterfall rows over four stored
 * sessions. It lets StatsRepositoryDefault read them through a local store bound to the same
 * database, adds results for the live session and reads the merged stats map. The health test
 * seeds crash and ANR events and lets CrashTracker count them. It then checks that the tracker
 * takes over the default uncaught exception handler and records a new crash.
 */
package com.drabenex.xmediator.core.infrastructure.room

import androidx.room.Room
import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.xmediator.core.domain.stats.AdStatsKeys
import com.drabenex.xmediator.core.domain.stats.StatsLocalStore
import com.drabenex.xmediator.core.domain.stats.StatsRepositoryDefault
import com.drabenex.xmediator.core.domain.stats.StatsWaterfallResult
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.healthcheck.domain.EventType
import com.drabenex.xmediator.healthcheck.infrastructure.database.Event
import com.drabenex.xmediator.healthcheck.infrastructure.database.HealthCheckDatabase
import com.drabenex.xmediator.healthcheck.infrastructure.trackers.CrashTracker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Room queries behind historic stats (StatsLocalStore) and health tracking (HealthCheckRepository). */
@RunWith(RobolectricTestRunner::class)
class RoomQueriesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val now = System.currentTimeMillis()

    @Test
    fun historicStatsComeFromStoredSessions() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(app, XMediatorDatabase::class.java).build()
        val dao = db.waterfallResultDao()
        fun row(session: Long, network: String, ecpm: Float, at: Long = now, placement: String = "p", shown: Boolean = true) =
            WaterfallResultEntity(placementId = placement, network = network, ecpm = ecpm, hasImpression = shown, timestamp = at, session = session)
        // Session 0 is dated 0 and session 1 lies a second back, so only these two fall before the
        // cutoff used at the end. D is unshown, and Z belongs to placement q rather than p.
        listOf(
            row(0, "A", 1f, at = 0), row(1, "B", 2f, at = now - 1000), row(2, "C", 3f),
            row(3, "D", 4f, shown = false), row(3, "E", 5f), row(3, "Z", 9f, placement = "q"),
        ).forEach { dao.addResult(it) }
        // The toggle is cleared again before start, so the history assertions below rely on it
        // being read during initialize.
        XMediatorToggles.setToggles(setOf("xmediator_historic_stats_enabled"))
        val stats = StatsRepositoryDefault(createLocalStore = { StatsLocalStore.createInstance(it, database = db) })
        stats.initialize(app)
        XMediatorToggles.setToggles(emptySet())
        stats.start()
        // The stored sessions show up only some time after start, so this polls for up to 10 s for
        // the previous-sessions key before adding live results.
        val deadline = System.currentTimeMillis() + 10_000
        while (AdStatsKeys.PREVIOUS_SESSIONS_CPM !in stats.getAdStats("p") && System.currentTimeMillis() < deadline) Thread.sleep(20)
        listOf("F" to 6f, "G" to 7f, "H" to 8f, "I" to 10f).forEach { (n, e) -> stats.addWaterfallResult(StatsWaterfallResult("p", n, e)) }

        val map = stats.getAdStats("p")

        // Worked example: the shown stored rows of p in sessions 1 to 3 are B, C and E, plus the
        // live F, G, H and I, which gives 7 rows with min 2 (B) and max 10 (I). D is unshown, Z is
        // on placement q, and A sits in session 0.
        assertEquals(listOf(7, 2f, 10f), listOf("hist_ecpm_count", "hist_ecpm_min", "hist_ecpm_max").map { map[it] })
        // The live session keeps its three highest eCPMs, highest first, so F at 6 drops out.
        assertEquals(listOf("I", "H", "G"), (map[AdStatsKeys.SESSION_CPM] as List<*>).map { (it as Map<*, *>)["network"] })
        // Previous sessions come newest first, each listing its results by descending eCPM, with
        // the unshown D included. Session 0 is not among them.
        assertEquals(
            listOf(3L to listOf("E", "D"), 2L to listOf("C"), 1L to listOf("B")),
            (map[AdStatsKeys.PREVIOUS_SESSIONS_CPM] as List<*>).map { s ->
                (s as Map<*, *>)["session"] to (s["results"] as List<*>).map { (it as Map<*, *>)["network"] }
            }
        )
        assertTrue((map[AdStatsKeys.ELAPSED_TIME] as Long) in 0..10_000)
        // Asked for four sessions, the DAO itself still returns session 0.
        assertEquals(listOf(3L, 2L, 1L, 0L), dao.getResultsPreviousSessions("p", 4, 10).map { it.session }.distinct())

        // The rows older than now - 500 are A at 0 and B at now - 1000, so sessions 0 and 1
        // disappear.
        dao.deleteOutdatedResults(rowsLimit = 2, epochLimit = now - 500)
        assertEquals(listOf(3L, 2L), dao.getResultsPreviousSessions("p", 4, 10).map { it.session }.distinct())
        db.close()
    }

    @Test
    fun crashCountKeepsRecentEventsOfItsType() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(app, HealthCheckDatabase::class.java).build()
        val repo = db.healthCheckRepository()
        val crash = EventType.CRASH.ordinal
        val anr = EventType.ANR.ordinal
        // Both events dated 0 lie outside the seven-day window; the second crash is recent.
        listOf(Event(type = crash, metadata = null, date = 0), Event(type = crash, metadata = null, date = now),
            Event(type = anr, metadata = null, date = 0)).forEach { repo.addEvent(it) }
        val original = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        // The tracker hands crashes on to the handler that was installed before it, so this
        // recorder sees what gets forwarded.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            val tracker = CrashTracker(maxRecordDays = 7)
            tracker.initialize(repo)
            // Only the recent crash counts; the old crash and the ANR are left out.
            assertEquals(mapOf("total_crash" to 1), tracker.getReport())
            // The same count is published to DeviceProperties under the unset key.
            assertEquals(1, DeviceProperties.getProperties()["unset"]!!["total_crash"])

            val boom = RuntimeException("boom")
            // After initialize the default handler is the tracker, so this call records the crash
            // and then forwards it.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)

            assertEquals(listOf(boom), handedOn)
            assertEquals(mapOf("total_crash" to 2), tracker.getReport())
            // The count is two crash rows, not three, because the old crash was deleted. The old
            // ANR below stays, so the tracker prunes only events of its own type.
            assertEquals(2, repo.getEventCountByType(crash))
            assertEquals(1, repo.getEventCountByType(anr))
        } finally {
            // The default handler is process-wide, so it is restored even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(original)
            db.close()
        }
    }
}

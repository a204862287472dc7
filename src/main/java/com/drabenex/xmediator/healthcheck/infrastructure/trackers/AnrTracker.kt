/*
 * Counts application-not-responding events reported by an ANRWatchDog, storing each one as an
 * event in the health-check repository and publishing the running total as a device custom
 * property and through getReport. initialize must run first: it sets the repository, prunes old
 * ANR events, seeds the counter from the stored ones, and only then starts the watchdog, so
 * watchdog callbacks cannot reach the uninitialized repository. Each detected ANR is handled on a
 * coroutine launched in the tracker's own scope.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.trackers

import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.xmediator.healthcheck.HealthTracker
import com.drabenex.xmediator.healthcheck.getEpochDaysFromNow
import com.drabenex.xmediator.healthcheck.domain.EventType
import com.drabenex.xmediator.healthcheck.domain.HealthCheckRepository
import com.drabenex.xmediator.healthcheck.domain.Tracker
import com.drabenex.xmediator.healthcheck.infrastructure.database.Event
import com.github.anrwatchdog.ANRError
import com.github.anrwatchdog.ANRWatchDog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

class AnrTracker(
    private val anrTimeout: Int = 6000,
    private val maxRecordDays: Int = HealthTracker.DEFAULT_DB_OUTDATED,
    private val anrWatchDog: ANRWatchDog = ANRWatchDog(anrTimeout),
    coroutineContext: CoroutineContext = Dispatchers.IO,
    private val logger: (String) -> Unit,
) : Tracker {

    private lateinit var healthCheckRepository: HealthCheckRepository
    private val trackingProperty: String = Key.TOTAL_ANR.name.lowercase(Locale.US)
    private val eventType: Int = EventType.ANR.ordinal
    /**
     * Atomic because each listener call launches its own coroutine, on the IO dispatcher by
     * default, so increments can run concurrently.
     */
    private val anrCount: AtomicInteger = AtomicInteger(0)
    private val scope = CoroutineScope(coroutineContext)

    var anrListener: ANRWatchDog.ANRListener = ANRWatchDog.ANRListener { anrError ->
        scope.launch {
            trackANR(anrError)
        }
    }

    override suspend fun initialize(healthCheckRepository: HealthCheckRepository) {
        this.healthCheckRepository = healthCheckRepository
        deleteOutdatedEvents()
        // Runs after pruning, so the seeded count covers only the events that pruning kept.
        setInitialANRCount()
        startANRWatchDog()
    }

    override fun getReport(): Map<String, Any> = mapOf(getTotalANRsPair())

    private suspend fun deleteOutdatedEvents() {
        val today = Calendar.getInstance()
        val epochLimit = getEpochDaysFromNow(today, maxRecordDays)
        healthCheckRepository.deleteOutdatedEvents(epochLimit, eventType)
    }

    private suspend fun setInitialANRCount() {
        // A null count from the repository is treated as zero.
        anrCount.set(healthCheckRepository.getEventCountByType(eventType) ?: 0)
        DeviceProperties.addCustomProperty(
            trackingProperty to anrCount.get(),
            InfoLevel.UNSET
        )
    }

    private fun startANRWatchDog() {
        anrWatchDog
            .setIgnoreDebugger(true)
            .setANRListener(anrListener)
            .start()
    }

    private fun getTotalANRsPair(): Pair<String, Int> = Key.TOTAL_ANR.name.lowercase(Locale.US) to anrCount.get()

    private suspend fun trackANR(anrError: ANRError?) {
        healthCheckRepository.addEvent(
            Event(
                type = eventType,
                metadata = null,
                date = Date().time,
            )
        )
        // The event is stored before the counter is incremented, and the property then carries the
        // new total: for example, 3 stored events at startup plus one new ANR gives 4.
        DeviceProperties.addCustomProperty(
            trackingProperty to anrCount.incrementAndGet(),
            InfoLevel.UNSET
        )
        logger("ANR detected: ${anrError?.message ?: ""}")
    }
}

/*
 * initialize prunes crashes older than maxRecordDays, counts the rest and publishes that count as
 * a device property. It then installs the tracker as the default uncaught-exception handler. Each
 * later crash stores an event and bumps the in-memory count that getReport returns. External
 * properties form the base of each crash's JSON metadata.
 */
package com.drabenex.xmediator.healthcheck.infrastructure.trackers

import com.drabenex.android.xmediator.device_properties.DeviceProperties
import com.drabenex.android.xmediator.device_properties.domain.InfoLevel
import com.drabenex.android.xmediator.device_properties.domain.Key
import com.drabenex.android.xmediator.device_properties.domain.key
import com.drabenex.xmediator.healthcheck.HealthTracker
import com.drabenex.xmediator.healthcheck.domain.EventType
import com.drabenex.xmediator.healthcheck.domain.ExternalProperty
import com.drabenex.xmediator.healthcheck.domain.ExternalTracker
import com.drabenex.xmediator.healthcheck.domain.HealthCheckRepository
import com.drabenex.xmediator.healthcheck.domain.Tracker
import com.drabenex.xmediator.healthcheck.getEpochDaysFromNow
import com.drabenex.xmediator.healthcheck.infrastructure.database.Event
import java.util.Calendar
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/**
 * Counts uncaught exceptions over the last maxRecordDays. Each crash is stored with the exception
 * and the external properties as JSON metadata, then handed on to the handler installed before.
 */
class CrashTracker(
    private val maxRecordDays: Int = HealthTracker.DEFAULT_DB_OUTDATED,
) : Tracker, ExternalTracker, Thread.UncaughtExceptionHandler {

    /**
     * Set by initialize, before the handler that reads it is installed.
     */
    private lateinit var healthCheckRepository: HealthCheckRepository
    private val trackingProperty: String = Key.TOTAL_CRASH.key()
    /**
     * The ordinal is the value Event.type stores and the repository queries filter on.
     */
    private val eventType: Int = EventType.CRASH.ordinal
    /**
     * Atomic, because crashes arrive on any thread while getReport may read from another.
     */
    private val crashCount: AtomicInteger = AtomicInteger(0)
    /**
     * Concurrent, so properties can be added while a crash on another thread copies them.
     */
    private val externalProperties = ConcurrentHashMap<String, String>()
    /**
     * The handler found at initialize; each crash is passed on to it so that earlier crash
     * handling still runs.
     */
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    /** The handler is installed last, once the count of stored crashes is known. */
    override suspend fun initialize(healthCheckRepository: HealthCheckRepository) {
        this.healthCheckRepository = healthCheckRepository
        // E.g. with maxRecordDays 7, crashes dated before this moment a week ago are removed
        // before the count.
        healthCheckRepository.deleteOutdatedEvents(getEpochDaysFromNow(Calendar.getInstance(), maxRecordDays), eventType)
        // A null count is taken as 0.
        crashCount.set(healthCheckRepository.getEventCountByType(eventType) ?: 0)
        DeviceProperties.addCustomProperty(trackingProperty to crashCount.get(), InfoLevel.UNSET)
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun getReport(): Map<String, Any> = mapOf(trackingProperty to crashCount.get())

    override fun addExternalProperty(externalProperty: ExternalProperty) {
        externalProperties[externalProperty.key] = externalProperty.value
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            // The process is about to end, so the event is written before the crash is handed on.
            runBlocking {
                healthCheckRepository.addEvent(Event(type = eventType, metadata = metadataOf(throwable), date = Date().time))
            }
            // Incremented only after the write succeeds, so the count follows the stored rows.
            crashCount.incrementAndGet()
        } catch (e: Exception) {
        } finally {
            // In finally, so the previous handler runs even when storing fails; if there was none,
            // nothing further is called.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    /**
     * E.g. properties {engine: 1} and an IllegalStateException "boom" give
     * {"engine":"1","exception":"java.lang.IllegalStateException","message":"boom"}; putOpt drops
     * a null message.
     */
    private fun metadataOf(throwable: Throwable): String =
        JSONObject(externalProperties.toMap())
            .put("exception", throwable.javaClass.name)
            .putOpt("message", throwable.message)
            .toString()
}

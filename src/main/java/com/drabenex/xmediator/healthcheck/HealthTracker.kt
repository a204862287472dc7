/*
 * Holds the process-wide list of health trackers and passes calls on to them. initialize hands the
 * application to healthTrackerInitialize on a background IO coroutine and returns at once.
 * External properties go only to the trackers that implement ExternalTracker.
 */
package com.drabenex.xmediator.healthcheck

import android.app.Application
import com.drabenex.xmediator.healthcheck.domain.ExternalProperty
import com.drabenex.xmediator.healthcheck.domain.ExternalTracker
import com.drabenex.xmediator.healthcheck.domain.Tracker
import com.drabenex.xmediator.healthcheck.infrastructure.trackers.AnrTracker
import com.drabenex.xmediator.healthcheck.infrastructure.trackers.CrashTracker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object HealthTracker {
    const val DEFAULT_DB_OUTDATED = 7
    var logger: (String) -> Unit = { message -> HealthTrackerLogger(message) }

    /**
     * AnrTracker receives the function that logger holds when this object is first initialized, so
     * reassigning logger afterwards does not reach it.
     */
    internal val trackers: List<Tracker> = listOf(
        AnrTracker(logger = logger),
        CrashTracker()
    )

    fun initialize(application: Application) {
        CoroutineScope(Dispatchers.IO).launch {
            healthTrackerInitialize(application)
        }
    }

    fun addExternalProperty(externalProperty: ExternalProperty) {
        trackers.filterIsInstance<ExternalTracker>().forEach {
            it.addExternalProperty(externalProperty)
        }
    }
}

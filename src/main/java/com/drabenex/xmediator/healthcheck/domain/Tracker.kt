/*
 * initialize hands the tracker the shared repository; getReport returns its current figures keyed
 * by name.
 */
package com.drabenex.xmediator.healthcheck.domain

/** Tracks one kind of health event, stored through the repository. */
interface Tracker {
    suspend fun initialize(healthCheckRepository: HealthCheckRepository)

    fun getReport(): Map<String, Any>
}

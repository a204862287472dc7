/*
 * Lets callers push key/value properties into a tracker, which adds them to its stored events.
 */
package com.drabenex.xmediator.healthcheck.domain

/** A tracker that attaches properties given from outside (e.g. by the app) to the events it stores. */
interface ExternalTracker {
    fun addExternalProperty(externalProperty: ExternalProperty)
}

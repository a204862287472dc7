/*
 * Keeps a synchronized map from instance id to a weakly held listener, so at most one live
 * listener claims each id until it unregisters or is garbage collected.
 */
package com.drabenex.xmediator.mediation.ironsource

import java.lang.ref.WeakReference
import java.util.HashMap

abstract class IronSourceManager<T> {
    private val instancesMap: HashMap<String, WeakReference<T>> = HashMap()

    @Synchronized
    fun registerAdapter(
        instanceId: String,
        listener: T
    ): Boolean {
        // Subclass hook that runs before every registration attempt.
        resetListener()
        return if (hasListener(instanceId)) {
            false
        } else {
            putListener(instanceId, listener)
            true
        }
    }

    @Synchronized
    fun unregisterAdapter(
        instanceId: String,
        listener: T
    ) {
        if (isListenerRegistered(instanceId, listener)) {
            instancesMap.remove(instanceId)
        }
    }

    @Synchronized
    fun getInstance(instanceId: String): T? = instancesMap[instanceId]?.get()

    abstract fun resetListener()

    /**
     * A collected listener counts as absent, so its stale entry is overwritten by the next
     * registration.
     */
    private fun hasListener(instanceId: String) = instancesMap[instanceId]?.get() != null

    private fun putListener(
        instanceId: String,
        listener: T
    ) {
        instancesMap[instanceId] = WeakReference(listener)
    }

    private fun isListenerRegistered(instanceId: String, listener: T): Boolean {
        // The identity check means an old adapter cannot remove a newer adapter's registration for
        // the same id.
        return instancesMap[instanceId]?.get() === listener
    }
}

/*
 * Turns process lifecycle events into a cold Flow of foreground booleans. Each collector registers
 * its own observer, which is removed when collection ends, and repeated equal values are dropped.
 */
package com.drabenex.xmediator.core.domain.banner

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Whether the app is in the foreground (at least started), from the process lifecycle. Collect
 * on the main thread: the lifecycle accepts observers only there.
 */
internal class AppVisibilityState(
    private val lifecycle: () -> Lifecycle = { ProcessLifecycleOwner.get().lifecycle },
) {
    // The lifecycle supplier is called when collection starts, not at construction, and the
    // constructor lets a different Lifecycle be injected.
    val appVisibilityFlow: Flow<Boolean> = callbackFlow {
        val processLifecycle = lifecycle()
        // The observer gets the current state on registration, then every change.
        val observer = LifecycleEventObserver { _, _ ->
            trySend(processLifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        }
        processLifecycle.addObserver(observer)
        // Keeps the flow open until the collector cancels, then unregisters, so the lifecycle
        // keeps no reference to the closed channel.
        awaitClose { processLifecycle.removeObserver(observer) }
    }.distinctUntilChanged()
}

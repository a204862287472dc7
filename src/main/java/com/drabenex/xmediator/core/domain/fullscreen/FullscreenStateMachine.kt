/*
 * Builds the fullscreen ad's states as State objects whose transition lambdas point to sibling
 * properties, then starts a StateMachine at idle. The lambdas read those properties only when an
 * action arrives, so a reference to a state declared later resolves after construction. The
 * relaxed flag changes only two answers: a second load of a loaded ad, and where a dismiss leads.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import com.drabenex.xmediator.core.domain.StateMachine

internal enum class FullscreenAction { Load, Fill, NoFill, RequestFailed, Show, Unavailable, ShowFailed, Dismiss, Destroy }

/**
 * An interstitial or rewarded ad is loaded and shown once. With relaxed set, a loaded ad may be
 * loaded again and a dismissed ad goes back to Idle, so the same object can load and show again.
 */
internal class FullscreenStateMachine(
    private val relaxed: Boolean,
    onInvalidTransition: (StateMachine.BaseState<FullscreenAction>, FullscreenAction) -> Unit,
) {
    /**
     * A state is a name plus a transition function. Its name appears in log messages and,
     * lowercased, in Fullscreen's ignored-load warning.
     */
    inner class State(
        private val name: String,
        private val next: (FullscreenAction) -> State?,
    ) : StateMachine.BaseState<FullscreenAction> {
        override fun transition(action: FullscreenAction): State? = next(action)

        override fun toString() = name
    }

    val idle: State = State("Idle") {
        when (it) {
            FullscreenAction.Load -> loading
            FullscreenAction.Destroy -> destroyed
            else -> null
        }
    }
    val loading: State = State("Loading") {
        when (it) {
            FullscreenAction.Fill -> loaded
            // A failed load returns to Idle rather than to a failed state, so the next load starts
            // fresh. A show while loading is refused.
            FullscreenAction.NoFill, FullscreenAction.RequestFailed -> idle
            FullscreenAction.Destroy -> destroyed
            else -> null
        }
    }
    val loaded: State = State("Loaded") {
        when (it) {
            // In strict mode, a second load of a loaded ad is refused and only logged. In relaxed
            // mode it starts a new load.
            FullscreenAction.Load -> if (relaxed) loading else null
            FullscreenAction.Show -> showing
            // The network no longer holds the ad: it has to be loaded again.
            FullscreenAction.Unavailable -> idle
            FullscreenAction.Destroy -> destroyed
            else -> null
        }
    }
    val showing: State = State("Showing") {
        when (it) {
            // Nothing was shown, so the ad may be loaded again.
            FullscreenAction.ShowFailed -> idle
            // In strict mode, a dismissed ad becomes Used and only Destroy remains. In relaxed
            // mode it returns to Idle and can load again.
            FullscreenAction.Dismiss -> if (relaxed) idle else used
            FullscreenAction.Destroy -> destroyed
            else -> null
        }
    }
    val used: State = State("Used") {
        if (it == FullscreenAction.Destroy) destroyed else null
    }
    /**
     * Destroyed refuses everything, including a second destroy.
     */
    val destroyed: State = State("Destroyed") { null }

    /**
     * Declared last, so every state property is set before the machine can run a transition.
     */
    val stateMachine: StateMachine<FullscreenAction> = StateMachine(idle, onInvalidTransition)
}

/*
 * A generic state machine: callers submit actions through perform, the current state object picks
 * the next state, and the owner's callback hears every refusal.
 */
package com.drabenex.xmediator.core.domain

/**
 * Holds the current state of an ad. Each state answers an action with the next state, or with null
 * when it refuses the action; onInvalidTransition then reports the refusal.
 */
internal class StateMachine<A>(
    initialState: BaseState<A>,
    private val onInvalid: (state: BaseState<A>, action: A) -> Unit,
) {
    /**
     * Volatile, so a read of state outside perform sees the latest move made on any thread.
     */
    @Volatile
    var state: BaseState<A> = initialState

    fun onInvalidTransition(state: BaseState<A>, action: A) = onInvalid(state, action)

    /**
     * Moves to the state the action leads to and returns true, or reports the action as invalid and
     * returns false.
     */
    @Synchronized
    fun perform(action: A): Boolean {
        // The state is read once and written once inside the synchronized method, so two
        // concurrent perform calls cannot both move from the same state.
        val current = state
        val next = current.transition(action)
        if (next == null) {
            onInvalidTransition(current, action)
            return false
        }
        state = next
        return true
    }

    interface BaseState<A> {
        fun transition(action: A): BaseState<A>?
    }
}

/*
 * Defines the banner's states as stateless singleton objects, wired into a StateMachine that
 * starts at Idle. Loaded and Failed both lead back to Loading, which is how refresh and retry
 * loads pass through. Destroyed is terminal. The refusal handler separates a load after destroy,
 * which reaches the owner's callback, from every other refusal, which is only logged as a warning.
 */
package com.drabenex.xmediator.core.domain.banner.states

import com.drabenex.xmediator.core.domain.StateMachine
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

/**
 * A banner loads again and again (autorefresh, retries) until it is destroyed; once destroyed, a
 * load is reported through onLoadErrorAlreadyUsed and every other action is refused.
 */
internal class BannerStateMachine(
    private val onLoadErrorAlreadyUsed: () -> Unit,
) {
    val stateMachine: StateMachine<BannerAction> = StateMachine(Idle) { state, action ->
        if (state == Destroyed && action == BannerAction.Load) {
            onLoadErrorAlreadyUsed()
        } else {
            XMediatorLogger.warning { "Banner: action $action is not allowed in state $state" }
        }
    }

    /**
     * A read-only view of the current state, for callers that compare it against these objects.
     */
    val state: StateMachine.BaseState<BannerAction>
        get() = stateMachine.state

    object Idle : StateMachine.BaseState<BannerAction> {
        /**
         * From Idle only a first load or destroy is accepted; an outcome with no load in flight is
         * refused.
         */
        override fun transition(action: BannerAction): StateMachine.BaseState<BannerAction>? = when (action) {
            BannerAction.Load -> Loading
            BannerAction.Destroy -> Destroyed
            else -> null
        }

        override fun toString() = "Idle"
    }

    /**
     * A load while loading restarts the load; the banner cancels the running one.
     */
    object Loading : StateMachine.BaseState<BannerAction> {
        /**
         * Loading answers every action, so it never refuses; the when lists all enum entries and
         * needs no else branch.
         */
        override fun transition(action: BannerAction): StateMachine.BaseState<BannerAction>? = when (action) {
            BannerAction.Load -> Loading
            BannerAction.Fill -> Loaded
            BannerAction.NoFill, BannerAction.RequestFailed -> Failed
            BannerAction.Destroy -> Destroyed
        }

        override fun toString() = "Loading"
    }

    object Loaded : StateMachine.BaseState<BannerAction> {
        /**
         * A repeated Fill or a late failure is refused here; only a new load or destroy moves on.
         */
        override fun transition(action: BannerAction): StateMachine.BaseState<BannerAction>? = when (action) {
            BannerAction.Load -> Loading
            BannerAction.Destroy -> Destroyed
            else -> null
        }

        override fun toString() = "Loaded"
    }

    object Failed : StateMachine.BaseState<BannerAction> {
        /**
         * Failed accepts the same two actions as Loaded, so a retry is just another Load.
         */
        override fun transition(action: BannerAction): StateMachine.BaseState<BannerAction>? = when (action) {
            BannerAction.Load -> Loading
            BannerAction.Destroy -> Destroyed
            else -> null
        }

        override fun toString() = "Failed"
    }

    object Destroyed : StateMachine.BaseState<BannerAction> {
        /**
         * Null for every action makes destroy final; even a second Destroy is refused and logged.
         */
        override fun transition(action: BannerAction): StateMachine.BaseState<BannerAction>? = null

        override fun toString() = "Destroyed"
    }
}

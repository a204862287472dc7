/*
 * Extends the fullscreen adapter with a reward callback.
 */
package com.drabenex.xmediator.core.domain.rewarded

import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter

/**
 * A fullscreen adapter that also reports the reward through rewardListener.
 */
abstract class RewardedAdapter : InterstitialAdapter() {
    /**
     * Null until set. Until then the adapter has no listener to report a reward to.
     */
    var rewardListener: AdapterRewardListener? = null
}

/**
 * Declared as a fun interface, so a lambda can serve as the listener.
 */
fun interface AdapterRewardListener {
    fun onEarnReward()
}

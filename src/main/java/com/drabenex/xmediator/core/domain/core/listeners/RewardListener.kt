/*
 * A single callback, which Fullscreen calls only for the rewarded ad type.
 */
package com.drabenex.xmediator.core.domain.core.listeners

/**
 * Receives the reward of a rewarded ad.
 */
interface RewardListener {
    fun onEarnedReward()
}

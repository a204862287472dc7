/*
 * Routes AdColony's single global reward callback to per-zone listeners. Constructing an instance
 * registers it as the SDK reward listener. add and remove keep at most one weakly held listener
 * per zone id, and onReward forwards each reward to whichever listener is registered for its zone.
 */
package com.drabenex.xmediator.mediation.adcolony

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

internal class RewardedCallbacks : AdColonyRewardListener {

    private val rewardedMap = ConcurrentHashMap<String, WeakReference<AdColonyRewardListener>>()

    init {
        AdColony.setRewardListener(this)
    }

    fun add(zoneID: String, adapter: AdColonyRewardListener) {
        rewardedMap[zoneID] = WeakReference(adapter)
    }

    fun remove(zoneID: String, adapter: AdColonyRewardListener) {
        // The entry is removed only when it still refers to the given listener, so a later
        // registration for the zone survives.
        rewardedMap[zoneID]?.takeIf { it.get() == adapter }?.let {
            rewardedMap.remove(zoneID)
        }
    }

    override fun onReward(adColonyReward: AdColonyReward) {
        // A reward is dropped when its zone has no entry or when the listener has already been
        // garbage collected.
        rewardedMap[adColonyReward.zoneID]?.get()?.onReward(adColonyReward)
    }
}

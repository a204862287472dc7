/*
 * Every method is synchronized on the instance, so the queue map and the set of claimed zones stay
 * consistent across threads.
 */
package com.drabenex.xmediator.mediation.applovin.utils

import com.applovin.sdk.AppLovinAd

/**
 * Loaded ads queued per zone, and the zones an adapter has claimed (at most one claim per zone).
 */
internal class PreloadedAds {
    private val ads = HashMap<String, ArrayDeque<AppLovinAd>>()
    private val zonesInUse = HashSet<String>()

    @Synchronized
    fun hasAd(zoneId: String): Boolean = ads[zoneId]?.isNotEmpty() == true

    @Synchronized
    fun enqueueAd(zoneId: String, ad: AppLovinAd) {
        ads.getOrPut(zoneId) { ArrayDeque() }.addLast(ad)
    }

    /**
     * Ads leave in arrival order: the oldest comes first, and an empty or unknown zone gives null.
     */
    @Synchronized
    fun dequeueAd(zoneId: String): AppLovinAd? = ads[zoneId]?.removeFirstOrNull()

    /** False when another adapter already holds the zone. */
    @Synchronized
    fun setInUse(zoneId: String): Boolean = zonesInUse.add(zoneId)

    @Synchronized
    fun setNotInUse(zoneId: String) {
        // Releasing a zone that was never claimed does nothing.
        zonesInUse.remove(zoneId)
    }
}

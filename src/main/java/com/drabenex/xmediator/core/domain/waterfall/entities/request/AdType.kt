/*
 * Lists the ad formats with the wire value sent as ad_type and a display name, and parses wire
 * values back.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

/**
 * value is the wire name; longName is used in logs and messages.
 */
enum class AdType(val value: String, val longName: String) {
    BANNER("banner", "Banner"),
    INTERSTITIAL("interstitial", "Interstitial"),
    REWARDED("rewarded", "Rewarded");

    /**
     * Matching is exact on value, so "Interstitial" or "INTERSTITIAL" gives null and only
     * "interstitial" gives INTERSTITIAL.
     */
    companion object {
        // Unknown names give null.
        fun parse(value: String): AdType? = entries.firstOrNull { it.value == value }
    }
}

/*
 * Feature flags looked up by name in two sets, one set by the host app and one set internally. A
 * name counts as present if either set holds it. Properties checking a "disabled" name are
 * inverted, so they are true until that name appears; the others are false until their name
 * appears. Each setter replaces only its own set.
 */
package com.drabenex.xmediator.core.utils

object XMediatorToggles {
    /**
     * Replaced only by setToggles.
     */
    private val toggles: MutableSet<String> = mutableSetOf()

    /**
     * Kept apart so that setting one source never clears names from the other.
     */
    private val internalToggles: MutableSet<String> = mutableSetOf()

    /**
     * Clears before copying, so names from an earlier call do not survive; an empty set leaves
     * only the internal names.
     */
    @JvmStatic
    fun setToggles(toggles: Set<String>) {
        this.toggles.clear()
        this.toggles.addAll(toggles)
    }

    internal fun setInternalToggles(toggles: Set<String>) {
        this.internalToggles.clear()
        this.internalToggles.addAll(toggles)
    }

    /**
     * Either set can turn a name on, and neither can cancel the other.
     */
    private fun isEnabled(toggle: String) =
        toggles.contains(toggle) || internalToggles.contains(toggle)

    /**
     * Inverted: true unless the disabling name is present in either set.
     */
    internal val devicePropertiesEnabled: Boolean
        get() = !isEnabled("xmediator_device_properties_tracking_disabled")

    internal val healthTrackingEnabled: Boolean
        get() = isEnabled("xmediator_health_tracking_enabled")

    internal val detectStrictModeViolationsEnabled: Boolean
        get() = isEnabled("xmediator_detect_strict_mode_violations_enabled")

    internal val statsLocalEnabled: Boolean
        get() = isEnabled("xmediator_historic_stats_enabled")

    internal val bannerAppBidderSizeEnabled: Boolean
        get() = !isEnabled("xmediator_banner_app_bidder_size_disabled")

    internal val bannerNativeImpressionEnabled: Boolean
        get() = !isEnabled("xmediator_banner_native_impression_disabled")

    /**
     * Named for the disabled state, so true here means backoff is off.
     */
    internal val bannerExponentialBackoffDisabled: Boolean
        get() = isEnabled("xmediator_banner_exponential_backoff_disabled")

    internal val bannerRequestCancellingFixEnabled: Boolean
        get() = isEnabled("xmediator_banner_request_cancelling_fix_enabled")

    internal val logDatabaseQueriesEnabled: Boolean
        get() = !isEnabled("xmediator_log_database_queries_disabled")

    internal val trackingEnabled: Boolean
        get() = !isEnabled("xmediator_tracking_disabled")

    internal val fullscreenRelaxedStateMachineEnabled: Boolean
        get() = isEnabled("xmediator_fullscreen_relaxed_state_machine_enabled")

    internal val xmediatorX3MHostDisabled: Boolean
        get() = isEnabled("xmediator_x3m_host_disabled")

    internal val crashTrackingEnabled: Boolean
        get() = isEnabled("xmediator_x3m_crash_tracking_enabled")

    internal val anrTrackingEnabled: Boolean
        get() = isEnabled("xmediator_x3m_anr_tracking_enabled")

    internal val anrTrackingV2Enabled: Boolean
        get() = isEnabled("xmediator_x3m_anr_tracking_v2_enabled")

    internal val isConsentInformationEnabled : Boolean
        get() = !isEnabled("xmediator_consent_information_disabled")

    internal val isCMPConsentStringEnabled : Boolean
        get() = !isEnabled("xmediator_consent_strings_disabled")
}

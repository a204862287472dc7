package com.drabenex.xmediator.core.domain.consent

/**
 * The app's consent together with the IAB strings a consent management platform (CMP) stored.
 */
data class CMPEnrichedConsent(
    val hasUserConsent: Boolean? = null,
    val doNotSell: Boolean? = null,
    val tcString: String? = null,
    val gdprApplies: Boolean? = null,
    val usPrivacyString: String? = null,
)

/*
 * Narrows the CMP-enriched consent to the app's two flags; from drops the TCF, GDPR and US Privacy
 * values.
 */
package com.drabenex.xmediator.core.domain.consent

/**
 * The consent handed to network bidders and adapters.
 */
data class ConsentConfiguration(
    val hasUserConsent: Boolean? = null,
    val doNotSell: Boolean? = null,
) {
    companion object {
        fun from(consent: CMPEnrichedConsent) = ConsentConfiguration(consent.hasUserConsent, consent.doNotSell)
    }
}

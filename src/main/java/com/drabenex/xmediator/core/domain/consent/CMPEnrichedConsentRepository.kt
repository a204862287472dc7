package com.drabenex.xmediator.core.domain.consent

/**
 * A read-only source of the combined app and CMP consent.
 */
interface CMPEnrichedConsentRepository {
    fun get(): CMPEnrichedConsent
}

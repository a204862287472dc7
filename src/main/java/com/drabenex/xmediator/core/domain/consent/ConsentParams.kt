/*
 * Copies consent flags into a network's params map under fixed SDK keys, leaving the source map
 * unchanged.
 */
package com.drabenex.xmediator.core.domain.consent

import com.drabenex.xmediator.core.domain.initialization.entities.InitPartner

internal const val HAS_USER_CONSENT_KEY = "com_drabenex_xmediator_has_user_consent"
internal const val DO_NOT_SELL_KEY = "com_drabenex_xmediator_do_not_sell"

/**
 * Adds the stated consent flags to network params; an unstated flag is left out.
 */
internal fun Map<String, Any>.putConsent(consent: CMPEnrichedConsent): Map<String, Any> = toMutableMap().apply {
    // For example, doNotSell = true with hasUserConsent = null adds only the do-not-sell key, as a
    // Boolean.
    consent.hasUserConsent?.let { put(HAS_USER_CONSENT_KEY, it) }
    consent.doNotSell?.let { put(DO_NOT_SELL_KEY, it) }
}

/**
 * Returns a partner copy with enriched params.
 */
internal fun InitPartner.addConsentInformation(consent: CMPEnrichedConsent): InitPartner = copy(params = params.putConsent(consent))

/*
 * Turns a Google placement's raw params map into typed load params; only a missing ad unit id
 * fails.
 */
package com.drabenex.xmediator.mediation.google_ads

import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.consent.DO_NOT_SELL_KEY
import com.drabenex.xmediator.core.domain.consent.HAS_USER_CONSENT_KEY
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

data class GoogleLoadParams(
    val adunitId: String,
    val customTargeting: Map<String, String>?,
    val consentConfiguration: ConsentConfiguration,
) {
    companion object {
        /**
         * adunit_id is required; custom_targeting is an optional object of key/values; the consent
         * flags are the ones the core put into the params.
         */
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, GoogleLoadParams> {
            // toString accepts any value type, so a numeric adunit_id becomes its string form.
            val adunitId = params["adunit_id"]?.toString()
            // Null, empty or whitespace-only ids give InvalidConfiguration.
            if (adunitId.isNullOrBlank()) return error(AdapterLoadError.InvalidConfiguration)
            // A custom_targeting that is not a map becomes null. Keys and values are stringified,
            // e.g. {pos: 1} becomes {"pos": "1"}, and a null value becomes "null".
            val customTargeting = (params["custom_targeting"] as? Map<*, *>)
                ?.entries?.associate { (key, value) -> key.toString() to value.toString() }
            // Flags that are absent or not Boolean stay null, meaning unstated.
            val consent = ConsentConfiguration(
                hasUserConsent = params[HAS_USER_CONSENT_KEY] as? Boolean,
                doNotSell = params[DO_NOT_SELL_KEY] as? Boolean
            )
            return success(GoogleLoadParams(adunitId, customTargeting, consent))
        }
    }
}

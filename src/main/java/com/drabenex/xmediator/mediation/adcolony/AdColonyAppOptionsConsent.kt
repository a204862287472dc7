/*
 * Copies the nullable consent flags of AdColonyInitParams onto AdColony app options and returns
 * the same options for chaining.
 */
package com.drabenex.xmediator.mediation.adcolony

import com.adcolony.sdk.AdColonyAppOptions

/**
 * A stated consent flag makes its framework required and sets its consent string: GDPR "1" when the
 * user consents, CCPA "0" when the user opted out of the sale. An unstated flag changes nothing.
 */
internal fun AdColonyAppOptions.applyConsent(initParams: AdColonyInitParams): AdColonyAppOptions = apply {
    initParams.hasUserConsent?.let { hasUserConsent ->
        setPrivacyFrameworkRequired(AdColonyAppOptions.GDPR, true)
        // A false consent still marks GDPR required, with the string "0".
        setPrivacyConsentString(AdColonyAppOptions.GDPR, if (hasUserConsent) "1" else "0")
    }
    initParams.doNotSell?.let { doNotSell ->
        setPrivacyFrameworkRequired(AdColonyAppOptions.CCPA, true)
        // Inverted: doNotSell true gives "0", false gives "1".
        setPrivacyConsentString(AdColonyAppOptions.CCPA, if (doNotSell) "0" else "1")
    }
}

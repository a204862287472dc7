package com.drabenex.xmediator.core.domain.consent

import android.content.Context
import com.drabenex.xmediator.core.utils.XMediatorToggles

/**
 * Adds to the saved consent the IAB TCF and US Privacy strings that a CMP keeps in the app's
 * default shared preferences. Read on every get, so a CMP update is seen by the next request.
 */
internal class LocalCMPEnrichedConsentRepository(
    private val context: Context,
    private val consentInformationRepository: ConsentInformationRepository,
) : CMPEnrichedConsentRepository {

    /**
     * Opened lazily, on the first get with CMP strings enabled.
     */
    private val preferences by lazy {
        // This name and mode match the file Android's default shared preferences use.
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)
    }

    override fun get(): CMPEnrichedConsent {
        // With the toggle off, an empty ConsentInformation is used, so both flags come out null
        // even if the app saved them.
        val consent = if (XMediatorToggles.isConsentInformationEnabled) consentInformationRepository.get() else ConsentInformation()
        // With CMP strings disabled, shared preferences are never touched and all three IAB fields
        // stay null.
        if (!XMediatorToggles.isCMPConsentStringEnabled) {
            return CMPEnrichedConsent(consent.hasUserConsent, consent.doNotSell)
        }
        // IABTCF_gdprApplies is stored as an Int: 1 applies, 0 doesn't.
        val gdprApplies = if (preferences.contains(GDPR_APPLIES)) preferences.getInt(GDPR_APPLIES, 0) == 1 else null
        return CMPEnrichedConsent(
            hasUserConsent = consent.hasUserConsent,
            doNotSell = consent.doNotSell,
            tcString = preferences.getString(TC_STRING, null),
            gdprApplies = gdprApplies,
            usPrivacyString = preferences.getString(US_PRIVACY_STRING, null),
        )
    }

    private companion object {
        const val TC_STRING = "IABTCF_TCString"
        const val GDPR_APPLIES = "IABTCF_gdprApplies"
        const val US_PRIVACY_STRING = "IABUSPrivacy_String"
    }
}

/*
 * Carries nullable consent flags from the proxy layer and copies them unchanged into core
 * ConsentInformation, so an unknown flag stays null rather than becoming false.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.consent.ConsentInformation

class ConsentInformationDto(
    @Suppress("MemberVisibilityCanBePrivate")
    val hasUserConsent: Boolean?,
    @Suppress("MemberVisibilityCanBePrivate")
    val doNotSell: Boolean?
) {
    internal fun toConsentInformation(): ConsentInformation = ConsentInformation(
        hasUserConsent = hasUserConsent,
        doNotSell = doNotSell
    )
}

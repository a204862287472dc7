/*
 * Converts proxy init options into core InitSettings, building nested user-property and consent
 * objects only when their DTOs are present.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.delivery.InitSettings

class InitSettingsDto(
    val test: Boolean,
    val verbose: Boolean,
    val clientVersion: String?,
    val placementIds: Array<String>?,
    val userPropertiesDto: UserPropertiesDto?,
    val consentInformationDto: ConsentInformationDto?
) {
    /**
     * Arguments are positional, so their order must follow the InitSettings constructor.
     * placementIds becomes a Set, dropping repeated IDs.
     */
    internal fun toInitSettings(): InitSettings = InitSettings(
        userPropertiesDto?.toUserProperties(),
        consentInformationDto?.toConsentInformation(),
        placementIds?.toSet(),
        clientVersion,
        test,
        verbose
    )
}

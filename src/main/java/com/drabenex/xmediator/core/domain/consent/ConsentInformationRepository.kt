/*
 * The storage contract for app-stated consent: get returns what was last saved.
 */
package com.drabenex.xmediator.core.domain.consent

internal interface ConsentInformationRepository {
    fun save(consentInformation: ConsentInformation)

    fun get(): ConsentInformation
}

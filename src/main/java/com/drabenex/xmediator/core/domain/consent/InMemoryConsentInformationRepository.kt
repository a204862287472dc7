/*
 * Keeps consent in a volatile field, so a save on one thread is seen by get on another. Until then
 * both flags are null.
 */
package com.drabenex.xmediator.core.domain.consent

/**
 * Holds the last saved consent for the life of the process; nothing stated until the first save.
 */
internal class InMemoryConsentInformationRepository : ConsentInformationRepository {
    @Volatile
    private var consentInformation = ConsentInformation()

    override fun save(consentInformation: ConsentInformation) {
        this.consentInformation = consentInformation
    }

    override fun get(): ConsentInformation = consentInformation
}

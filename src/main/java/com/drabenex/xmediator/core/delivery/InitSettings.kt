/*
 * Holds the optional values used when initializing the SDK: user properties, consent information,
 * placement ids, client version, and the test and verbose flags. They can be given to the
 * constructor with named defaults or gathered through the nested Builder. Each Builder setter
 * overwrites one private field and returns the same Builder, so calls chain. build then copies the
 * current values into a new read-only InitSettings.
 */
package com.drabenex.xmediator.core.delivery

import com.drabenex.xmediator.core.domain.consent.ConsentInformation
import com.drabenex.xmediator.core.domain.userproperties.UserProperties

public class InitSettings(
    public val userProperties: UserProperties? = null,
    public val consentInformation: ConsentInformation? = null,
    public val placementIds: Set<String>? = null,
    public val clientVersion: String? = null,
    public val test: Boolean = false,
    public val verbose: Boolean = false
) {
    @Suppress("unused")
    public class Builder {
        private var userProperties: UserProperties? = null
        private var consentInformation: ConsentInformation? = null
        private var placementIds: Set<String>? = null
        private var clientVersion: String? = null
        /**
         * Nullable so an unset flag stays distinct from an explicit false until build turns it
         * into false.
         */
        private var test: Boolean? = null
        private var verbose: Boolean? = null

        /**
         * Calling a setter twice keeps only the last value.
         */
        public fun setUserProperties(userProperties: UserProperties): Builder = apply {
            this.userProperties = userProperties
        }

        public fun setPlacementIds(placementIds: Set<String>): Builder = apply {
            this.placementIds = placementIds
        }

        public fun setClientVersion(clientVersion: String): Builder = apply {
            this.clientVersion = clientVersion
        }

        public fun setTest(test: Boolean): Builder = apply {
            this.test = test
        }

        public fun setVerbose(verbose: Boolean): Builder = apply {
            this.verbose = verbose
        }

        public fun setConsentInformation(consentInformation: ConsentInformation): Builder = apply {
            this.consentInformation = consentInformation
        }

        /**
         * If test or verbose was never set, it falls back to false, matching the constructor
         * defaults; the other fields stay null. Each call makes a new instance, so the same
         * Builder can build again after further changes.
         */
        public fun build(): InitSettings = InitSettings(
            userProperties, consentInformation, placementIds, clientVersion, test ?: false, verbose ?: false
        )
    }
}

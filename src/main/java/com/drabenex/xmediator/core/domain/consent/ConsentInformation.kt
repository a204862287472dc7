package com.drabenex.xmediator.core.domain.consent

/**
 * The privacy choices the app passes to the SDK. Null means "not stated" and is not sent.
 */
data class ConsentInformation(
    val hasUserConsent: Boolean? = null,
    val doNotSell: Boolean? = null,
)

/*
 * Wraps XMediatorLogger so that every line about a Google ad goes out under one shared
 * GOOGLE_AD_MANAGER category, with the ad's prefix in front. Each level method only adds the
 * prefix and forwards the message.
 */
package com.drabenex.xmediator.mediation.google_ads.utils

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

private val googleLogCategory = Category("GOOGLE_AD_MANAGER")

/**
 * Logs through XMediatorLogger under the Google category, each line prefixed with the ad it is
 * about (e.g. "Interstitial /1234/unit").
 */
class GoogleLogger(private val prefix: String) {

    // message() runs inside the lambda that is passed on, so the text is built only when
    // XMediatorLogger evaluates that lambda.
    fun debug(message: () -> String) = XMediatorLogger.debug(googleLogCategory) { "$prefix: ${message()}" }

    fun info(message: () -> String) = XMediatorLogger.info(googleLogCategory) { "$prefix: ${message()}" }

    fun warning(message: () -> String) = XMediatorLogger.warning(googleLogCategory) { "$prefix: ${message()}" }

    fun error(message: () -> String) = XMediatorLogger.error(googleLogCategory) { "$prefix: ${message()}" }
}

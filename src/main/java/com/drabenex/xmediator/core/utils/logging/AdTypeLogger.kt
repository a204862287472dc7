/*
 * Prefixes each message with the ad's uuid and routes it by level to XMediatorLogger under an
 * upper-cased ad-type category.
 */
package com.drabenex.xmediator.core.utils.logging

import java.util.Locale

/**
 * Logs for one ad: the category is the ad type and each line carries the ad's short uuid.
 */
internal class AdTypeLogger(adTypeName: String, private val uuid: String) {
    /**
     * Locale.ENGLISH keeps upper-casing the same on every device, e.g. "interstitial" always
     * becomes "INTERSTITIAL".
     */
    private val category = Category(adTypeName.uppercase(Locale.ENGLISH))

    fun log(level: Level, message: () -> String) {
        val line = { "[$uuid] ${message()}" }
        when (level) {
            Level.DEBUG -> XMediatorLogger.debug(category, line)
            Level.INFO -> XMediatorLogger.info(category, line)
            Level.WARN -> XMediatorLogger.warning(category, line)
            Level.ERROR -> XMediatorLogger.error(category, line)
        }
    }
}

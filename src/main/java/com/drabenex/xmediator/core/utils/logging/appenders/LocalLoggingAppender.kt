/*
 * Prefixes each message with its category and maps each Level to the matching logcat priority
 * under one tag.
 */
package com.drabenex.xmediator.core.utils.logging.appenders

import android.util.Log
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level

/**
 * Writes the SDK's logs to logcat; registered when InitSettings.verbose is set.
 */
internal class LocalLoggingAppender : LoggingAppender {
    override fun sendLog(category: Category, level: Level, message: String) {
        // E.g. category WATERFALL and message "loaded" give "[WATERFALL] loaded".
        val line = "[${category.value}] $message"
        when (level) {
            Level.DEBUG -> Log.d(TAG, line)
            Level.INFO -> Log.i(TAG, line)
            Level.WARN -> Log.w(TAG, line)
            Level.ERROR -> Log.e(TAG, line)
        }
    }

    private companion object {
        /**
         * One tag for all SDK output, so logcat can filter on it.
         */
        const val TAG = "XMediator"
    }
}

/*
 * Reports ANRs that ANRWatchDog detects when the error's cause chain matches the attribution
 * rules. enable() configures the watchdog to report only main-thread hangs and keep running under
 * a debugger, then starts it. The listener filters each error and logs a dated report with the
 * stack trace under the ANR category.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain

import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.github.anrwatchdog.ANRError
import com.github.anrwatchdog.ANRWatchDog
import java.util.Date

internal class AnrHandler(
    private val errorAttributionService: ErrorAttributionService,
    private val anrWatchDog: ANRWatchDog = ANRWatchDog(ANR_THRESHOLD_MS)
) {

    /**
     * An error with no cause is dropped without logging. Otherwise the cause and its own causes
     * are checked against the attribution prefixes.
     */
    private val anrListener = ANRWatchDog.ANRListener { anrError ->
        anrError.cause
            ?.let {
                if (errorAttributionService.isRelatedToXMediator(it)) {
                    XMediatorLogger.error(Category.anr) { anrError.toReportString() }
                }
            }
    }

    internal fun enable() = anrWatchDog
        .setIgnoreDebugger(true) // Avoids stopping the watchdog while debugging
        .setReportMainThreadOnly()
        .setANRListener(anrListener)
        .start()

    private fun ANRError.toReportString() = """
            Date: ${Date()}
            Message: $message
            Stacktrace: ${stackTraceToString()}
            """.trimIndent()

    private companion object {
        // This is how long the main thread must stay blocked, in milliseconds, before the watchdog
        // reports it.
        const val ANR_THRESHOLD_MS = 6000 // 6 seconds
    }
}

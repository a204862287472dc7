/*
 * Records crashes attributed to this library and reports any crash saved by an earlier run.
 * enable() first sends a previously saved crash through SendCrash, then installs this object as
 * the process-wide default uncaught-exception handler and keeps the handler it replaces. On an
 * uncaught exception it saves a report only when ErrorAttributionService attributes the throwable
 * to the library, then passes the crash on.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain

import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action.SaveCrash
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.action.SendCrash
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

internal class CrashHandler(
    private val saveCrash: SaveCrash,
    private val sendCrash: SendCrash,
    private val errorAttributionService: ErrorAttributionService
) : Thread.UncaughtExceptionHandler {

    /**
     * Holds the handler that was installed before this one. It stays null if none existed, and
     * then the crash is not forwarded.
     */
    private var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null

    internal fun enable() {
        sendPreviousCrashes()
        installCrashTracker()
    }

    override fun uncaughtException(thread: Thread, exception: Throwable) {
        // Errors from attribution or saving are swallowed, so the original crash still reaches the
        // prior handler.
        try {
            if (errorAttributionService.isRelatedToXMediator(exception)) {
                saveCrash.execute(exception)
            }
        } catch (e: Exception) {
        } finally {
            // Always hand the crash on to the previously installed handler
            defaultExceptionHandler?.uncaughtException(thread, exception)
        }
    }

    private fun sendPreviousCrashes() {
        sendCrash.execute()
    }

    private fun installCrashTracker() {
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
        XMediatorLogger.info(Category.init) { "Crash tracker installed" }
    }
}

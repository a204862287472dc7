/*
 * Polls every 500 ms on its own single thread to see whether this process is in the system's
 * not-responding error state. When it is, it logs the main thread's current stack if that stack
 * matches the attribution rules. enable() starts the schedule. Each run reads the ActivityManager
 * error list, takes a snapshot of the main looper thread's trace and remembers the last reported
 * trace. Later polls during the same hang therefore do not log an identical stack again.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService
import com.drabenex.xmediator.core.infrastructure.errortracking.common.toSingleLineString
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

internal class AnrHandlerV2(
    context: Context,
    private val errorAttributionService: ErrorAttributionService
) {

    private val applicationContext = context.applicationContext
    private val processUid = Process.myUid()
    /**
     * Only the single executor thread reads or writes this. It is compared by contents, not
     * identity.
     */
    private var previousStackTrace: Array<StackTraceElement>? = null // Avoid reporting twice the same stacktrace
    private val scheduledExecutorService: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    private val detectorRunnable = Runnable {
        try {
            val am = retrieveActivityManager()
            // processesInErrorState is null when no process is in error. The uid filter keeps only
            // this app's entry.
            am.processesInErrorState
                ?.find { it.uid == processUid }
                ?.takeIf { it.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING } // Only "ANR" error
                ?.run {
                    // The trace is sampled at poll time, so it shows where the main thread is at
                    // that moment, not necessarily where the hang began.
                    Looper.getMainLooper().thread.stackTrace
                        .takeIf { stacktrace ->
                            !stacktrace.contentEquals(previousStackTrace) && errorAttributionService.isRelatedToXMediator(stacktrace)
                        }
                        ?.let { stacktrace ->
                            previousStackTrace = stacktrace
                            XMediatorLogger.error(Category.anr) {
                                """
                                Date: ${Date()}
                                Message: Application not responding: $shortMsg
                                Stacktrace: ${stacktrace.toSingleLineString()}
                                """.trimIndent()
                            }
                        }
                }
        } catch (e: Exception) {
            // Failures while polling the process state are ignored
        }
    }

    /**
     * The first run is immediate and later runs start every 500 ms. scheduleAtFixedRate stops all
     * future runs once the task throws, so the runnable catches every Exception. Calling this
     * twice schedules the runnable twice.
     */
    internal fun enable() {
        scheduledExecutorService
            .scheduleAtFixedRate(detectorRunnable, 0, 500, TimeUnit.MILLISECONDS)
    }

    private fun retrieveActivityManager(): ActivityManager =
        applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
}

/*
 * Exercises crash and ANR tracking end to end through a real SDK init, and the rules that decide
 * whether a stack trace belongs to XMediator. Crashes pass through the default uncaught-exception
 * handler, are saved to disk and are logged on the next init. ANRs are found either by a watchdog
 * thread or by polling the activity manager for processes in error state. All reports are read
 * back from the logs the harness records.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking

import android.app.ActivityManager
import android.app.ActivityManager.ProcessErrorStateInfo
import android.os.Process
import com.drabenex.xmediator.core.domain.initialization.entities.InitResult
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.anr
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorAttributionService
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.crash
import com.drabenex.xmediator.core.utils.logging.Category
import com.github.anrwatchdog.ANRWatchDog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager

@RunWith(RobolectricTestRunner::class)
class ErrorTrackingTest {
    /**
     * Only the class names matter for attribution; method, file and line are fixed.
     */
    private fun frames(vararg classes: String) = classes.map { StackTraceElement(it, "m", "F.kt", 1) }.toTypedArray()
    private fun error(message: String, vararg classes: String, cause: Throwable? = null) =
        RuntimeException(message, cause).apply { stackTrace = frames(*classes) }

    @Test
    fun xmediatorCrashIsSavedHandedOnAndLoggedAtNextStart() {
        // A recorder replaces the default handler before init, so the SDK's handler has a previous
        // handler to pass each throwable on to.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            Sdk.record()
            assertTrue(Sdk.init("xmediator_x3m_crash_tracking_enabled") is InitResult.Success)
            val ours = error("ours", "com.drabenex.xmediator.core.delivery.Banner")
            val foreign = error("theirs", "com.example.Game")
            // Calls the handler installed after init, which is the SDK's.
            listOf(ours, foreign).forEach { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), it) }
            // Both throwables reach the previous handler in order, whether or not they are
            // XMediator's.
            assertEquals(listOf(ours, foreign), handedOn)
            // Nothing is logged in the run that crashed.
            assertEquals(emptyList<String>(), Sdk.logsOf(Category.crash))

            // The second init reads the saved crash and logs only the XMediator one, writing
            // frames as class.method(file:line) followed by |, then deletes the crash file.
            Sdk.init("xmediator_x3m_crash_tracking_enabled")
            val report = Sdk.logsOf(Category.crash).single()
            assertTrue(report, report.contains("Message: ours") && report.contains("delivery.Banner.m(F.kt:1)|"))
            assertFalse(File(Sdk.app.cacheDir, "xmediator-crashes/crash.json").exists())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun anrV1IsReportedThroughTheWatchdogListener() {
        // Watchdog with a 100 ms interval.
        val watchDog = ANRWatchDog(100)
        Sdk.record()
        // Gives the watchdog to the handler, which registers for its ANR callback.
        AnrHandler(ErrorAttributionService(), watchDog).enable()
        try {
            // The main thread (this test, in XMediator's packages) does not turn its looper.
            val report = Sdk.await(idle = false) { Sdk.logsOf(Category.anr).firstOrNull() }
            assertTrue(report, report.contains("Application Not Responding") && report.contains("ErrorTrackingTest"))
        } finally {
            // Stops the watchdog thread, so it does not keep reporting during later tests.
            watchDog.interrupt()
        }
    }

    @Test
    @Config(shadows = [ErrorStateActivityManager::class])
    fun anrV2IsDetectedByPollingTheActivityManager() {
        Sdk.record()
        assertTrue(Sdk.init("xmediator_x3m_anr_tracking_v2_enabled") is InitResult.Success)
        try {
            // Neither a crash in this process nor an ANR under another uid may count.
            ErrorStateActivityManager.states = listOf(ProcessErrorStateInfo().apply {
                condition = ProcessErrorStateInfo.CRASHED; uid = Process.myUid(); shortMsg = "crashed"
            }, ProcessErrorStateInfo().apply {
                condition = ProcessErrorStateInfo.NOT_RESPONDING; uid = Process.myUid() + 1; shortMsg = "other app"
            })
            // More than a second of polling shows these states are ignored, not merely not yet
            // seen.
            Thread.sleep(1200)
            assertEquals(emptyList<String>(), Sdk.logsOf(Category.anr))
            ErrorStateActivityManager.states = listOf(ProcessErrorStateInfo().apply {
                // A NOT_RESPONDING state with this process's uid is reported, with its short
                // message and the main thread's stack.
                condition = ProcessErrorStateInfo.NOT_RESPONDING; uid = Process.myUid(); shortMsg = "input dispatching timed out"
            })
            val report = Sdk.await { Sdk.logsOf(Category.anr).firstOrNull() }
            assertTrue(report, report.contains("Application not responding: input dispatching timed out") && report.contains("ErrorTrackingTest.anrV2"))
        } finally {
            // Clears the shared states, so the shadow returns null again.
            ErrorStateActivityManager.states = null
        }
    }

    @Test
    fun attributionRules() {
        val service = ErrorAttributionService()
        // One frame from XMediator's packages is enough, wherever it stands in the stack.
        assertTrue(service.isRelatedToXMediator(frames("android.os.Looper", "com.drabenex.xmediator.core.X")))
        assertTrue(service.isRelatedToXMediator(frames("com.drabenex.android.xmediator.unityproxy.Y")))
        // Frames from the Unity ads SDK also count.
        assertTrue(service.isRelatedToXMediator(frames("com.unity3d.ads.Z", "java.lang.Thread")))
        // com.drabenex.other does not count, and neither do app or Android frames.
        assertFalse(service.isRelatedToXMediator(frames("com.example.Game", "com.drabenex.other.X", "android.os.Looper")))
        assertFalse(service.isRelatedToXMediator(frames()))
        // The cause chain is checked too: a com.ironsource frame in the cause makes the throwable
        // related, while an Android frame there does not.
        assertTrue(service.isRelatedToXMediator(error("", "com.example.Game", cause = error("", "com.ironsource.Q"))))
        assertFalse(service.isRelatedToXMediator(error("", "com.example.Game", cause = error("", "android.os.Handler"))))
    }
}

/** Robolectric's ActivityManager shadow, with the processes in error state a test sets. */
@Implements(ActivityManager::class)
class ErrorStateActivityManager : ShadowActivityManager() {
    /**
     * Returns whatever a test last set, null by default.
     */
    @Implementation
    protected fun getProcessesInErrorState(): List<ProcessErrorStateInfo>? = states

    companion object {
        /**
         * Volatile because the SDK may poll from a thread other than the test's.
         */
        @Volatile
        var states: List<ProcessErrorStateInfo>? = null
    }
}

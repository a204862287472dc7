/*
 * Drives three sources of log output: a verbose SDK init whose request fails, an activity
 * lifecycle and an ad-type logger. It then checks, by priority and message fragment, the lines
 * that Robolectric's ShadowLog captured under the XMediator tag.
 */
package com.drabenex.xmediator.core.utils.logging

import android.app.Activity
import android.util.Log
import com.drabenex.xmediator.core.domain.initialization.entities.InitResult
import com.drabenex.xmediator.core.infrastructure.errortracking.Sdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LoggingTest {
    @Test
    fun verboseInitLogsToLogcatWithFailedResponsesAppLifecycleAndAdTypes() {
        XMediatorLogger.clear()
        // The stand-in has no such path: the init request gets a 404.
        assertEquals(InitResult.Error.RequestFailed, Sdk.init(verbose = true, path = "missing/"))
        // setup takes the activity through create, start and resume, which produces the
        // app-lifecycle lines checked below.
        Robolectric.buildActivity(Activity::class.java).setup()
        AdTypeLogger("interstitial", "u1").log(Level.WARN) { "no fill" }
        val logs = ShadowLog.getLogsForTag("XMediator").map { it.type to it.msg }
        // The fragment doubles as the assertion message, so a missing line is named in the failure
        // report.
        fun has(type: Int, part: String) = assertTrue(part, logs.any { it.first == type && part in it.second })
        has(Log.INFO, "[INIT] Running XMediator")
        has(Log.ERROR, "[API-REQUEST] POST http://127.0.0.1:")
        // The failure line reports the request path and the 404 status.
        has(Log.ERROR, "/missing/init failed with 404")
        has(Log.DEBUG, "[APP-LIFECYCLE] Activity created")
        has(Log.INFO, "[APP-LIFECYCLE] App moved to foreground")
        // The ad type is upper-cased, and the unit id follows it in brackets.
        has(Log.WARN, "[INTERSTITIAL] [u1] no fill")
    }
}

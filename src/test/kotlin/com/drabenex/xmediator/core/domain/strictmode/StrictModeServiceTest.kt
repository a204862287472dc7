/*
 * Initializes the SDK with the strict-mode detection toggle and checks that neither the thread
 * policy nor the VM policy is lax any longer, comparing the policies by their string form.
 */
package com.drabenex.xmediator.core.domain.strictmode

import android.os.StrictMode
import com.drabenex.xmediator.core.infrastructure.errortracking.Sdk
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StrictModeServiceTest {
    @Test
    fun toggleTurnsOnDetectionOnTheMainThreadAndForTheVm() {
        try {
            // The toggle comes through the external toggle set, not through the init response.
            Sdk.init(external = "xmediator_detect_strict_mode_violations_enabled")
            assertNotEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString())
            assertNotEquals(StrictMode.VmPolicy.LAX.toString(), StrictMode.getVmPolicy().toString())
        } finally {
            // Restores lax policies, so later tests in the same process run without detection.
            StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX)
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX)
        }
    }
}

/*
 * Checks that the remote-logging toggles passed to Sdk.init are saved where
 * SharedPreferencesLoggerRepository reads them. The repository is built with a user id and an app
 * key, and both come back in logConfig.
 */
package com.drabenex.android.xmediator.unityproxy.logger

import com.drabenex.xmediator.core.infrastructure.errortracking.Sdk
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.Level
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteLoggingTogglesTest {
    @Test
    fun initTogglesAreSavedForTheUnityBridgeAndResetClearsThem() {
        // Built before any toggles have been given, the repository reports logging as off.
        val repository = SharedPreferencesLoggerRepository(Sdk.app, "user-1", "key-1")
        assertFalse(repository.isLoggingEnabled)
        Sdk.init(
            "xmediator_x3m_remote_logging_enabled", "xmediator_x3m_remote_logging_level_warn",
            "xmediator_x3m_remote_logging_level_info", "xmediator_x3m_remote_logging_category_ad_load"
        )
        assertTrue(repository.isLoggingEnabled)
        repository.logConfig.run {
            // With both the warn and info toggles given, the saved level is INFO.
            assertEquals(listOf(Level.INFO, "user-1", "key-1"), listOf(level, userId, appKey))
            // Only the ad_load category toggle was given, so AD-LOAD is allowed, INIT is not, and
            // the any-category flag is not set.
            assertEquals(listOf(true, false, false), listOf(allows(Category("AD-LOAD")), allows(Category("INIT")), allowsAnyCategory))
        }

        // Reset and enable together: old settings go, the new ones (defaults ERROR and ANY) stay.
        Sdk.init("xmediator_x3m_remote_logging_reset", "xmediator_x3m_remote_logging_enabled")
        repository.logConfig.run { assertEquals(listOf(Level.ERROR, true), listOf(level, allowsAnyCategory)) }

        // A reset on its own switches remote logging back off.
        Sdk.init("xmediator_x3m_remote_logging_reset")
        assertFalse(repository.isLoggingEnabled)
    }
}

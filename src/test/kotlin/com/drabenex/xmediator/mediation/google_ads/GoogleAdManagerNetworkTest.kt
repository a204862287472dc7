/*
 * Runs the Google Ad Manager adapter through a NetworkHarness built for its class name, under
 * Robolectric so Android classes work in a JVM test. One test checks init, then the callback order
 * of an interstitial and a rewarded load and show with a simulated click. The other checks that an
 * ad unit is required, that do-not-sell consent is stored for the SDK, and that a no-fill reaches
 * the caller as a failed load.
 */
package com.drabenex.xmediator.mediation.google_ads

import android.content.Context
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.InvalidConfiguration
import com.drabenex.xmediator.mediation.NetworkHarness
import com.google.android.gms.ads.FullScreenAd
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleAdManagerNetworkTest {
    private val h = NetworkHarness(XMediatorGoogleAdManagerMediationNetwork::class.java.name)

    @Test
    fun interstitialAndRewardedLoadShowAndReportCallbacks() {
        assertEquals(Either.Success(Unit), h.init())
        assertEquals(Either.Success(true), h.await { h.wrapper.bidderNetwork.isInitialized(null, h.app) })
        assertEquals(listOf("loaded", "showed", "impression", "clicked", "dismissed"),
            h.loadAndShow(h.interstitial("adunit_id" to "/1/int")) { FullScreenAd.simulateClick() })
        assertEquals(listOf("loaded", "showed", "impression", "clicked", "reward", "dismissed"),
            h.loadAndShow(h.rewarded("adunit_id" to "/1/rew", "custom_targeting" to mapOf("k" to 1))) { FullScreenAd.simulateClick() })
    }

    @Test
    fun adUnitRequiredConsentAppliedAndNoFillReported() {
        // Without adunit_id, building the interstitial fails even though custom_targeting is
        // given.
        assertEquals(Either.Error(InvalidConfiguration), h.interstitial("custom_targeting" to mapOf("k" to "v")))
        h.consent = CMPEnrichedConsent(hasUserConsent = false, doNotSell = true)
        assertEquals(listOf("failed:RequestFailed(adapterCode=3, errorName=null, reason=No fill.)"),
            h.loadAndShow(h.interstitial("adunit_id" to "/1/nofill")))
        val prefs = h.activity.getSharedPreferences("${h.activity.packageName}_preferences", Context.MODE_PRIVATE)
        // With doNotSell true, the test expects 1 under gad_rdp in the app's default preferences
        // file, which is named after the package.
        assertEquals(1, prefs.getInt("gad_rdp", -1))
    }
}

/*
 * Runs the IronSource adapter through a NetworkHarness under Robolectric. The first test checks
 * init with an app key and the server bid params. It also checks the callback order of
 * interstitial and rewarded ads, where the click arrives after the dismissal. The second test
 * checks the init rules: app_key is required, and a second init with another key is refused. It
 * also checks how consent and do-not-sell reach IronSource, that loads are kept apart by instance
 * id, and that a no-fill surfaces as code 509.
 */
package com.drabenex.xmediator.mediation.ironsource

import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.InvalidConfiguration
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.ReInitialization
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.mediation.NetworkHarness
import com.ironsource.mediationsdk.IronSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IronSourceNetworkTest {
    private val h = NetworkHarness(XMediatorIronSourceMediationNetwork::class.java.name)

    @Test
    fun interstitialRewardedAndServerBidParams() {
        assertEquals(Either.Success(Unit), h.init("app_key" to "key"))
        val serverParams = (h.wrapper.bidderNetwork as ServerBidderNetwork).createServerParams()
        // The cast fails the test with a ClassCastException if creating the server params returned
        // an error rather than a success.
        assertTrue((serverParams as Either.Success).value["buyer_uid"]!!.isNotBlank())
        assertEquals(listOf("loaded", "showed", "dismissed", "clicked"),
            h.loadAndShow(h.interstitial("instance_id" to "is_int")) { IronSource.simulateInterstitialClick("is_int") })
        assertEquals(listOf("loaded", "showed", "reward", "dismissed", "clicked"),
            h.loadAndShow(h.rewarded("instance_id" to "is_rew", "payload" to "adm")) { IronSource.simulateRewardedVideoClick("is_rew") })
    }

    @Test
    fun initRulesConsentAndCallbacksRoutedByInstanceId() {
        h.consent = CMPEnrichedConsent(hasUserConsent = true, doNotSell = true)
        // The adapter does not accept app_id in place of app_key, so init is refused as
        // InvalidConfiguration.
        assertEquals(Either.Error(InvalidConfiguration), h.init("app_id" to "key"))
        assertEquals(Either.Success(Unit), h.init("app_key" to "key"))
        // Once initialized, a second init with a different app key is refused rather than applied.
        assertEquals(Either.Error(ReInitialization), h.init("app_key" to "other"))
        assertEquals(true, IronSource.getConsent())
        assertEquals("true", IronSource.getMetaData("do_not_sell"))
        h.consent = CMPEnrichedConsent(hasUserConsent = false)
        // The interstitial is refused for lacking instance_id. IronSource's consent still reads
        // false afterwards, matching the new hasUserConsent.
        assertEquals(Either.Error(InvalidConfiguration), h.interstitial())
        assertEquals(false, IronSource.getConsent())

        val (a, aEvents) = h.load(h.interstitial("instance_id" to "is_a"))
        val (b, bEvents) = h.load(h.interstitial("instance_id" to "is_b"))
        // A second load for is_a fails with ALREADY_LOADED while is_a's first ad is still loaded.
        // Showing is_b then leaves is_a's events unchanged.
        assertEquals(listOf("failed:RequestFailed(adapterCode=null, errorName=ALREADY_LOADED, reason=null)"),
            h.load(h.interstitial("instance_id" to "is_a")).second)
        h.show(b, bEvents) {}
        assertEquals(listOf("loaded"), aEvents)
        assertEquals(listOf("loaded", "showed", "dismissed"), bEvents)
        a.destroy()
        // After destroy, the same instance id loads again without the ALREADY_LOADED failure.
        assertEquals(listOf("loaded"), h.load(h.interstitial("instance_id" to "is_a")).second)

        assertEquals(listOf("failed:RequestFailed(adapterCode=509, errorName=null, reason=null)"),
            h.loadAndShow(h.rewarded("instance_id" to "is_nofill")))
    }
}

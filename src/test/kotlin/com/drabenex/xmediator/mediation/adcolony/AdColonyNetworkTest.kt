/*
 * Checks this network's adapters through NetworkHarness. It covers the init parameter rules, the
 * merging of zones across repeated inits, and the callback order for rewarded, banner and no-fill
 * loads. JUnit builds a new test instance per method, so each test gets its own harness.
 */
package com.drabenex.xmediator.mediation.adcolony

import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyInterstitial
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.InvalidConfiguration
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.ReInitialization
import com.drabenex.xmediator.mediation.NetworkHarness
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdColonyNetworkTest {
    private val h = NetworkHarness(XMediatorAdColonyMediationNetwork::class.java.name)

    @Test
    fun rewardedAndBannerLoadShowAndReportCallbacks() {
        // zone_ids is a comma-separated list, and the space after the comma is tolerated.
        assertEquals(Either.Success(Unit), h.init("app_id" to "app", "zone_ids" to "z_rew, z_ban"))
        // The reward comes before dismissal, and the simulated click is registered during show,
        // before the looper turns.
        assertEquals(listOf("loaded", "showed", "clicked", "reward", "dismissed"),
            h.loadAndShow(h.rewarded("zone_id" to "z_rew")) { AdColonyInterstitial.simulateClick() })

        val (banner, events) = h.loadBanner(h.banner("zone_id" to "z_ban"))
        (banner.view as AdColonyAdView).simulateClick()
        // The banner click is delivered only once the looper turns.
        h.idle()
        assertEquals(listOf("loaded", "clicked"), events)

        // A no-fill zone ends in a single failure event; loadAndShow neither shows nor destroys
        // the adapter.
        assertEquals(listOf("failed:RequestFailed(adapterCode=null, errorName=NO_FILL, reason=null)"),
            h.loadAndShow(h.interstitial("zone_id" to "z_nofill")))
    }

    @Test
    fun initNeedsAppAndZonesMergesZonesAndRejectsAnotherApp() {
        // Both app_id and zone_ids are required, so each init missing one is rejected.
        assertEquals(Either.Error(InvalidConfiguration), h.init("zone_ids" to "a"))
        assertEquals(Either.Error(InvalidConfiguration), h.init("app_id" to "app"))
        assertEquals(Either.Success(Unit), h.init("app_id" to "app", "zone_ids" to "a"))
        // Later inits with the same app add zones, from zone_ids and zone_id alike.
        assertEquals(Either.Success(Unit), h.init("app_id" to "app", "zone_ids" to "b", "zone_id" to "c"))
        // The union a, b, c counts as initialized, and spaces around the commas are ignored.
        assertEquals(Either.Success(true), h.await {
            h.wrapper.bidderNetwork.isInitialized(mapOf("app_id" to "app", "zone_ids" to "a , b,c"), h.app)
        })
        // A different app_id after a successful init is refused.
        assertEquals(Either.Error(ReInitialization), h.init("app_id" to "other", "zone_ids" to "a"))
        // A blank zone_id is rejected when the adapter is created.
        assertEquals(Either.Error(InvalidConfiguration), h.rewarded("zone_id" to " "))
    }
}

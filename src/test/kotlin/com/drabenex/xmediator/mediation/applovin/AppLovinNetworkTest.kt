/*
 * Checks this network's adapters through NetworkHarness. It covers the interstitial and rewarded
 * callback order, the init key rules, and how a zone is held by one loaded adapter at a time.
 */
package com.drabenex.xmediator.mediation.applovin

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.Initialization
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.InvalidConfiguration
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.ReInitialization
import com.drabenex.xmediator.mediation.NetworkHarness
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLovinNetworkTest {
    private val h = NetworkHarness(XMediatorAppLovinMediationNetwork::class.java.name)

    @Test
    fun interstitialAndRewardedLoadShowAndReportCallbacks() {
        assertEquals(Either.Success(Unit), h.init("sdk_key" to "key"))
        // Interstitials report no reward; the rewarded run below adds one before dismissal.
        assertEquals(listOf("loaded", "showed", "clicked", "dismissed"),
            h.loadAndShow(h.interstitial("zone_id" to "al_int")) { AppLovinInterstitialAd.simulateClick() })
        assertEquals(listOf("loaded", "showed", "clicked", "reward", "dismissed"),
            h.loadAndShow(h.rewarded("zone_id" to "al_rew")) { AppLovinIncentivizedInterstitial.simulateClick() })
    }

    @Test
    fun initKeyRulesAndOneClaimPerZone() {
        // Adapters can't be created before init.
        assertEquals(Either.Error(Initialization), h.interstitial("zone_id" to "al_zone"))
        // Init without sdk_key is invalid; test alone is not enough.
        assertEquals(Either.Error(InvalidConfiguration), h.init("test" to "true"))
        assertEquals(Either.Success(Unit), h.init("sdk_key" to "key"))
        // Once init has succeeded, a different key is refused.
        assertEquals(Either.Error(ReInitialization), h.init("sdk_key" to "other"))
        // A rewarded adapter needs a zone_id.
        assertEquals(Either.Error(InvalidConfiguration), h.rewarded())

        val alreadyLoaded = listOf("failed:RequestFailed(adapterCode=null, errorName=ALREADY_LOADED, reason=null)")
        val (first, firstEvents) = h.load(h.interstitial("zone_id" to "al_zone"))
        // A second adapter on a zone whose ad is already loaded is refused with ALREADY_LOADED.
        val (refused, refusedEvents) = h.load(h.interstitial("zone_id" to "al_zone"))
        assertEquals(listOf("loaded"), firstEvents)
        assertEquals(alreadyLoaded, refusedEvents)
        // Destroying the refused adapter frees nothing, because the zone is still held by first.
        refused.destroy()
        assertEquals(alreadyLoaded, h.load(h.interstitial("zone_id" to "al_zone")).second)
        // Destroying the adapter that holds the zone frees it.
        first.destroy()
        // The ad the first one loaded is still queued for the zone.
        assertEquals(listOf("loaded", "showed", "dismissed"), h.loadAndShow(h.interstitial("zone_id" to "al_zone")))

        // A failed load frees its zone: the core drops failed adapters without destroying them.
        val noFill = listOf("failed:RequestFailed(adapterCode=204, errorName=null, reason=null)")
        // Each try fails with code 204 and none turns into ALREADY_LOADED, so no failed load keeps
        // the zone.
        assertEquals(noFill, h.loadAndShow(h.interstitial("zone_id" to "al_nofill")))
        assertEquals(noFill, h.loadAndShow(h.interstitial("zone_id" to "al_nofill")))
        // The rewarded tries use the same zone and fail the same way.
        assertEquals(noFill, h.loadAndShow(h.rewarded("zone_id" to "al_nofill")))
        assertEquals(noFill, h.loadAndShow(h.rewarded("zone_id" to "al_nofill")))
    }
}

/*
 * Runs the Unity Ads adapter through a NetworkHarness under Robolectric. The first test checks the
 * load, show and click callbacks of interstitial, rewarded and banner ads. The second checks the
 * init rules, the banner's required configuration and how a no-fill is reported. Clicks are fed in
 * through the stubs' simulateClick hooks, keyed by placement id for fullscreen ads and by the
 * banner's view for banners.
 */
package com.drabenex.xmediator.mediation.unity

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.InvalidConfiguration
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.ReInitialization
import com.drabenex.xmediator.mediation.NetworkHarness
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UnityNetworkTest {
    private val h = NetworkHarness(XMediatorUnityMediationNetwork::class.java.name)

    @Test
    fun fullscreenAndBannerLoadShowAndReportCallbacks() {
        assertEquals(Either.Success(Unit), h.init("game_id" to "game"))
        // An interstitial placement earns no reward, even when its show completes.
        assertEquals(listOf("loaded", "showed", "dismissed", "clicked"),
            h.loadAndShow(h.interstitial("placement_id" to "u_int"), rewarded = false) { UnityAds.simulateClick("u_int") })
        assertEquals(listOf("loaded", "showed", "reward", "dismissed", "clicked"),
            h.loadAndShow(h.rewarded("placement_id" to "u_rew")) { UnityAds.simulateClick("u_rew") })

        val (banner, events) = h.loadBanner(h.banner("placement_id" to "u_ban"))
        (banner.view as BannerView).simulateClick()
        h.idle()
        assertEquals(listOf("loaded", "clicked"), events)
    }

    @Test
    fun initRulesAndNoFill() {
        // Without game_id, init is refused as InvalidConfiguration.
        assertEquals(Either.Error(InvalidConfiguration), h.init("test" to "true"))
        // Unity's own state may already be initialized by another test, so the network is initialized directly.
        assertEquals(Either.Success(Unit), h.await {
            h.wrapper.bidderNetwork.initialize(mapOf("game_id" to "game"), h.app, WeakReference(h.activity))
        })
        // After that initialize, an init with a different game_id is refused rather than applied.
        assertEquals(Either.Error(ReInitialization), h.init("game_id" to "other"))
        // A banner built without placement_id is refused.
        assertEquals(Either.Error(InvalidConfiguration), h.banner())
        // The u_nofill placement reaches the caller as a failed load carrying Unity's NO_FILL
        // error name and message.
        assertEquals(listOf("failed:RequestFailed(adapterCode=null, errorName=NO_FILL, reason=No fill for placement u_nofill)"),
            h.loadAndShow(h.interstitial("placement_id" to "u_nofill")))
    }
}

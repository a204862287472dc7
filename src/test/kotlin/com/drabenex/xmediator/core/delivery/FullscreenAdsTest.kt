/*
 * Drives interstitial and rewarded ads end to end against the standIn server set up in SdkHarness.
 * Each test starts a resumed Activity and initializes through initV1 or initV2. It then creates an
 * ad for a placement from CONFIG and waits on named events in AdEvents. Finally it asserts the
 * exact order of every listener callback and the waterfall's instance results.
 */
package com.drabenex.xmediator.core.delivery

import com.drabenex.xmediator.core.domain.waterfall.entities.result.InstanceResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullscreenAdsTest {

    @Test
    fun `interstitial loads past a no-fill instance, shows once and is then used`() {
        val activity = startActivity()
        val ad = initV1(activity).requireDIComponent().createInterstitial(activity, "interstitial")
        val events = AdEvents().also { ad.listener = it }
        // Nothing has been loaded yet, so this show fails with NotRequested, which becomes the
        // first recorded event.
        ad.show(activity)
        ad.load()
        events.await("loaded AppLovin")
        assertTrue(ad.isReady())
        // The interstitial placement runs Unity with placement nofill-i at eCPM 5, then AppLovin
        // at 3, then the IronSource server bid at 0.5. The first fails, the second fills and the
        // last is never tried.
        assertEquals(listOf("Failure", "Success", "Unused"), events.result!!.instances.map { it.javaClass.simpleName })
        ad.show(activity)
        events.await("dismissed")
        // Once dismissed the ad is spent, so both this show and the next load report AlreadyUsed.
        ad.show(activity)
        ad.load()
        assertEquals(listOf("failedToShow NotRequested", "loaded AppLovin", "showed", "impression", "dismissed",
            "failedToShow AlreadyUsed", "failedToLoad AlreadyUsed"), events.all)
        ad.destroy()
    }

    @Test
    fun `rewarded from XMediatorSdkV2 rewards when shown, and a show while loading fails`() {
        val activity = startActivity()
        initV2(activity)
        val ad = Rewarded.createV2(activity, "rewarded")
        val events = AdEvents().also { ad.listener = it }
        ad.load()
        // Called right after load and before the waterfall has finished, so the ad is still
        // Loading and the show fails.
        ad.show(activity)
        events.await("loaded Unity")
        ad.show(activity)
        events.await("dismissed")
        assertEquals(listOf("failedToShow Loading", "loaded Unity", "showed", "impression", "reward", "dismissed"), events.all)
    }

    @Test
    fun `a waterfall where nothing fills gives NoFill, a refused waterfall request RequestFailed`() {
        val activity = startActivity()
        val sdk = initV1(activity).requireDIComponent()
        val noFill = AdEvents().also { sdk.createInterstitial(activity, "nofill").apply { listener = it }.load() }
        // The id unknown is not a placement in CONFIG, so the waterfall request itself is refused
        // and the error is RequestFailed rather than NoFill.
        val refused = AdEvents().also { sdk.createRewarded(activity, "unknown").apply { listener = it }.load() }
        assertEquals(listOf("failedToLoad NoFill"), noFill.await("failedToLoad NoFill"))
        assertEquals(listOf("failedToLoad RequestFailed"), refused.await("failedToLoad RequestFailed"))
        // The only nofill instance is Unity with placement nofill-n, and the IronSource bid never
        // fills, so every instance is a Failure.
        assertTrue(noFill.result!!.instances.all { it is InstanceResult.Failure })
    }
}

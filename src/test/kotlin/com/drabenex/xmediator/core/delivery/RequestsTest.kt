/*
 * Checks what the SDK sends to the standIn server. This covers user, consent and custom properties
 * in init, waterfall and notification bodies, and client and server prebids in the waterfall
 * request. It also covers which tracking events each waterfall produces and the session and
 * historic stats. TestClientBidder makes a client bid whose params stay on the device. The
 * waterfall later builds the bidder's interstitial adapter from those params, and that adapter
 * loads only when they match the bid, so a fill proves they were kept.
 */
package com.drabenex.xmediator.core.delivery

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.consent.ConsentInformation
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.BidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BidNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BidderConfiguration
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.userproperties.CustomProperties
import com.drabenex.xmediator.core.domain.userproperties.UserProperties
import com.drabenex.xmediator.core.domain.userproperties.buildCustomProperties
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.ironsource.mediationsdk.IronSource
import com.unity3d.ads.UnityAds
import java.lang.ref.WeakReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A client bidder for these tests: none of the five networks bids on the device. Fills only with its bid's params. */
class TestClientBidder : ClientBidderNetwork {
    /**
     * Always reports itself initialized, so the bidder takes part without any setup of its own.
     */
    override suspend fun isInitialized(params: Map<String, Any?>?, applicationContext: Context) = success(true)
    override suspend fun initialize(params: Map<String, Any?>, applicationContext: Context, activityWeakReference: WeakReference<Activity>) =
        success(Unit)

    override suspend fun createInterstitialBidderAdapter(config: BidderConfiguration): Either<AdapterLoadError, BidderAdapter> =
        success(object : BidderAdapter {
            // A fixed bid at eCPM 9 with the creative carried in params. 9 is above every instance
            // in CONFIG, so on the prebid placement this bid is tried first.
            override suspend fun getBids() = success(BidNetwork(9f, mapOf("adm" to "creative-1")))
        })

    override suspend fun createInterstitialAdapter(params: Map<String, Any?>, application: Application, activityWeakReference: WeakReference<Activity>):
        Either<AdapterLoadError, InterstitialAdapter> = success(object : InterstitialAdapter() {
            override fun isReady() = true
            // Fills only when handed the params of the bid above. Any other params fail with
            // InvalidConfiguration.
            override fun onLoad() =
                if (params["adm"] == "creative-1") loadListener!!.onLoaded() else loadListener!!.onFailedToLoad(AdapterLoadError.InvalidConfiguration)
            override fun onShowed(activity: Activity) = Unit
            override fun onDestroy() = Unit
        })

    /**
     * Only interstitials are bid on: CONFIG gives this bidder a single interstitial slot.
     */
    override suspend fun createRewardedAdapter(params: Map<String, Any?>, application: Application, activityWeakReference: WeakReference<Activity>):
        Either<AdapterLoadError, RewardedAdapter> = error(AdapterLoadError.UnsupportedType)
}

@RunWith(RobolectricTestRunner::class)
class RequestsTest {

    @Test
    fun `user properties, consent and custom properties reach the init, waterfall and tracking requests`() {
        val activity = startActivity()
        val user = UserProperties("user-1", buildCustomProperties { addString("tier", "gold") })
        // A distinct key gives this test its own init request to find among everything standIn has
        // recorded.
        val sdk = initV1(activity, InitSettings(userProperties = user), "key-props")
        val init = standIn.initRequests().map(::json).last { it["app"].asJsonObject["app_key"].asString == "key-props" }
        assertEquals(json("""{"app_user_id": "user-1", "tier": "gold"}"""), init["user_properties"])

        // These are changed after init, so the later waterfall and tracking requests must carry
        // user-2 rather than user-1.
        sdk.setUserProperties(UserProperties("user-2"))
        sdk.setConsentInformation(ConsentInformation(hasUserConsent = false, doNotSell = true))
        val ad = sdk.requireDIComponent().createInterstitial(activity, "interstitial")
        val events = AdEvents().also { ad.listener = it }
        ad.load(CustomProperties.Builder().addInt("level", 7).build())
        events.await("loaded AppLovin")
        ad.destroy()
        // standIn keeps requests from every test, and matching on user-2 picks this test's
        // request.
        val request = waterfallRequests("interstitial").last { it["user_properties"].asJsonObject["app_user_id"].asString == "user-2" }
        assertEquals(json("""{"level": 7}"""), request["custom_properties"])
        assertEquals(json("""{"has_user_consent": false, "do_not_sell": true}"""), request["consent"])
        // Notifications arrive asynchronously after the load, so this polls until one carrying
        // this waterfall's id is recorded.
        val matched = await {
            standIn.notifications().map { json(it.body) }.firstOrNull { it["waterfall_id"].asString == events.result!!.waterfallId }
        }
        // The custom properties passed to load go out in notifications as custom_event_properties.
        assertEquals(json("""{"level": 7}"""), matched["custom_event_properties"])
        assertEquals(json("""{"app_user_id": "user-2"}"""), matched["user_properties"])
    }

    @Test
    fun `client and server bids go into the waterfall request and the client bid fills with the params kept on the device`() {
        val activity = startActivity()
        val ad = initV1(activity).requireDIComponent().createInterstitial(activity, "prebid")
        val events = AdEvents().also { ad.listener = it }
        ad.load()
        events.await("loaded TestBidder")
        // Instances are ordered by eCPM: the client bid at 9, Unity instance p1 at 1, then the
        // IronSource server bid at 0.5.
        assertEquals(listOf("bidder-bid", "p1", "ironsource-bid"), events.result!!.instances.map { it.information.id })
        // Both bidders report a prebid result, although only the client bid fills.
        assertEquals(setOf("IronSource", "TestBidder"), events.prebids!!.results.map { it.bidderName }.toSet())

        val request = waterfallRequests("prebid").last()
        val prebids = request["prebids"].asJsonArray.associateBy { it.asJsonObject["id"].asString }.mapValues { it.value.asJsonObject }
        assertEquals(9.0, prebids.getValue("bidder")["ecpm"].asDouble, 0.0)
        // The IronSource server bid carries the device's bidding data as buyer_uid.
        assertEquals(IronSource.getISDemandOnlyBiddingData(), prebids.getValue("ironsource")["params"].asJsonObject["buyer_uid"].asString)
        // The whole request text is searched, so the creative must not appear anywhere in it.
        assertFalse("client bid params stay on the device", "creative-1" in request.toString())
    }

    @Test
    fun `tracking sends each event once, and with tracking disabled only matched requests with notify params`() {
        val activity = startActivity()
        val sdk = initV1(activity).requireDIComponent()
        // The rewarded placement tries GoogleAdManager with adunit nofill-r first, which does not
        // fill, then Unity placement rew. Each call waits until Unity has loaded.
        fun loadRewarded() = sdk.createRewarded(activity, "rewarded").also { ad ->
            ad.listener = AdEvents()
            ad.load()
            (ad.listener as AdEvents).await("loaded Unity")
        }
        val shown = loadRewarded()
        val failing = loadRewarded()
        shown.show(activity)
        (shown.listener as AdEvents).await("dismissed")
        // Clicks the shown Unity placement after it was dismissed, so a click is tracked for the
        // shown ad.
        UnityAds.simulateClick("rew")
        (shown.listener as AdEvents).await("clicked")
        // Showing the second ad ends in a show error, which tracking records as impression_error.
        failing.show(activity)
        await { (failing.listener as AdEvents).all.firstOrNull { it.startsWith("failedToShow") } }
        val noFill = AdEvents().also { sdk.createInterstitial(activity, "nofill").apply { listener = it }.load() }
        noFill.await("failedToLoad NoFill")

        // Tracking is disabled only while this ad loads and is enabled again before it is shown.
        // Its waterfall keeps the setting it loaded with, so the show sends no impression, and
        // only the matched_request goes out because r2 has notify_params.
        XMediatorToggles.setToggles(setOf(HOST_TOGGLE, "xmediator_tracking_disabled"))
        val untracked = loadRewarded()
        XMediatorToggles.setToggles(setOf(HOST_TOGGLE))
        untracked.show(activity)
        (untracked.listener as AdEvents).await("dismissed")

        val results = listOf(shown, failing, untracked).map { (it.listener as AdEvents).result!! } + noFill.result!!
        // Sorted names per waterfall: shown, failing, untracked, then the nofill interstitial,
        // where nothing filled and so only an unmatched_request is sent.
        val expected = listOf(listOf("click", "earned_reward", "impression", "matched_request"),
            listOf("impression_error", "matched_request"), listOf("matched_request"), listOf("unmatched_request"))
        await { results.map(::notifications).takeIf { it == expected } }
        // After the expected names have arrived, a pause and a second check catch any duplicate
        // sent late.
        Thread.sleep(300)
        assertEquals(expected, results.map(::notifications))
    }

    @Test
    fun `waterfall requests carry session stats and, with historic stats enabled, the eCPMs kept on the device`() {
        // The historic-stats toggle is set before init, so the eCPMs of filled instances are kept
        // on the device.
        val activity = startActivity("xmediator_historic_stats_enabled")
        val sdk = initV1(activity).requireDIComponent()
        XMediatorToggles.setToggles(setOf(HOST_TOGGLE))
        repeat(2) {
            val events = AdEvents()
            val ad = sdk.createInterstitial(activity, "interstitial").apply { listener = events }
            ad.load()
            events.await("loaded AppLovin")
            ad.destroy()
        }
        val request = waterfallRequests("interstitial").last()
        val stats = request["stats"].asJsonObject
        // Two loads were made, so the second request counts 2 requests and carries one session
        // eCPM: AppLovin's 3 from the first load.
        assertEquals(2, stats["request_count"].asInt)
        assertEquals(1, stats["session_ecpm_count"].asInt)
        assertEquals(3.0, stats["session_ecpm_max"].asDouble, 0.0)
        // The historic count only has to be at least one, and its maximum is still AppLovin's 3.
        assertTrue(stats.toString(), stats["hist_ecpm_count"].asInt >= 1)
        assertEquals(3.0, stats["hist_ecpm_max"].asDouble, 0.0)
        // GoogleAdManager is listed in stats_networks although no interstitial instance uses it.
        assertTrue(request.toString(), request["stats_networks"].asJsonObject.has("GoogleAdManager"))
    }
}

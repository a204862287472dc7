/*
 * Shared setup for the delivery tests. It starts one standIn server from CONFIG and reads the
 * requests it records as JSON. startActivity has to run first in each test because it sets the
 * toggles and the host, and initV1 or initV2 then block until init succeeds. await runs
 * Robolectric's main looper between polls, so callbacks posted to the main thread fire while a
 * test waits. AdEvents turns every listener callback into a string so the order can be asserted.
 */
package com.drabenex.xmediator.core.delivery

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import backend.BackendStandIn
import com.drabenex.xmediator.core.domain.banner.BannerListener
import com.drabenex.xmediator.core.domain.core.errors.LoadError
import com.drabenex.xmediator.core.domain.core.errors.ShowError
import com.drabenex.xmediator.core.domain.initialization.entities.InitResult
import com.drabenex.xmediator.core.domain.prebid.entities.PrebiddingResults
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private const val NET = "com.drabenex.xmediator.mediation"
private const val UNITY = "$NET.unity.XMediatorUnityMediationNetwork"
private const val GOOGLE = "$NET.google_ads.XMediatorGoogleAdManagerMediationNetwork"
/**
 * Builds one waterfall instance as JSON. params is spliced into the braces as it is, so callers
 * pass already-quoted key and value pairs.
 */
private fun inst(id: String, classname: String, ecpm: Int, params: String) =
    """{"id": "$id", "classname": "$classname", "ecpm": $ecpm, "params": {$params}}"""

/**
 * The app key used by initV1 by default and by every XMediatorSdkV2 initialization here.
 */
internal const val KEY = "app-key"
/**
 * Included in every toggle set these tests apply, alongside any other toggle.
 */
internal const val HOST_TOGGLE = "xmediator_x3m_host_disabled"

// The IronSource server bid (eCPM 0.5) ends every waterfall and never fills.
private val CONFIG = """{"toggles": ["xmediator_log_database_queries_disabled"],
  "retry_load": {"initial_delay": 1000, "multiplier": 2, "max_delay": 3000},
  "networks": [
    {"id": "adcolony", "name": "AdColony", "classname": "$NET.adcolony.XMediatorAdColonyMediationNetwork", "params": {"app_id": "app", "zone_ids": "z1"}},
    {"id": "applovin", "name": "AppLovin", "classname": "$NET.applovin.XMediatorAppLovinMediationNetwork", "params": {"sdk_key": "sdk"}},
    {"id": "google", "name": "GoogleAdManager", "classname": "$GOOGLE", "params": {}},
    {"id": "ironsource", "name": "IronSource", "classname": "$NET.ironsource.XMediatorIronSourceMediationNetwork", "mode": "server_bidding",
     "params": {"app_key": "is-key"}, "bid_ecpm": 0.5, "bid_params": {"instance_id": "nofill-is"}},
    {"id": "unity", "name": "Unity", "classname": "$UNITY", "params": {"game_id": "game"}},
    {"id": "bidder", "name": "TestBidder", "classname": "${TestClientBidder::class.java.name}", "mode": "client_bidding",
     "bid_config": {"prebid": [{"bid_id": "slot-1", "ad_type": "interstitial"}]}}],
  "placements": [
    {"id": "interstitial", "instances": [${inst("i1", UNITY, 5, "\"placement_id\": \"nofill-i\"")},
      ${inst("i2", "$NET.applovin.XMediatorAppLovinMediationNetwork", 3, "\"zone_id\": \"zone-i\"")}]},
    {"id": "rewarded", "instances": [${inst("r1", GOOGLE, 5, "\"adunit_id\": \"nofill-r\"")},
      {"id": "r2", "classname": "$UNITY", "ecpm": 3, "params": {"placement_id": "rew"}, "notify_params": {"campaign": "c1"}}]},
    {"id": "nofill", "instances": [${inst("n1", UNITY, 5, "\"placement_id\": \"nofill-n\"")}]},
    {"id": "prebid", "instances": [${inst("p1", UNITY, 1, "\"placement_id\": \"low\"")}]},
    {"id": "banner", "auto_refresh": 5000, "instances": [${inst("b1", UNITY, 3, "\"placement_id\": \"ban\", \"impression_timeout\": 1000")}]},
    {"id": "nofill-banner", "instances": [${inst("nb1", UNITY, 3, "\"placement_id\": \"nofill-b\"")}]}]}"""

/** One stand-in for the whole JVM: XMediatorSdkV2's graph keeps the host it was first built with. */
internal val standIn: BackendStandIn by lazy { BackendStandIn.start(CONFIG) }

internal fun json(body: String): JsonObject = JsonParser.parseString(body).asJsonObject

/**
 * standIn keeps requests across tests, so callers narrow to theirs with last or another filter.
 */
internal fun waterfallRequests(placementId: String) =
    standIn.waterfallRequests().map(::json).filter { it["placement_id"].asString == placementId }

/** Names of the notifications received for one waterfall, sorted. */
internal fun notifications(result: WaterfallResult) = standIn.notifications()
    .filter { json(it.body)["waterfall_id"].asString == result.waterfallId }.map { it.name }.sorted()

/**
 * Moves the main looper's clock forward by ms, running each task that falls due.
 */
internal fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Polls up to 10 s, running the main looper, until [value] gives non-null. */
internal fun <T : Any> await(state: () -> Any = { "" }, value: () -> T?): T {
    // 1000 rounds of a 10 ms sleep give the 10 s limit. idle runs pending main-looper tasks before
    // each check, so posted callbacks land.
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    // state is evaluated only on timeout, so the message can show, for example, the events
    // recorded so far.
    throw AssertionError("timed out: ${state()}")
}

/** Points the SDK at the stand-in, starts the process lifecycle as the app does, gives a resumed Activity. */
internal fun startActivity(vararg toggles: String): Activity {
    // Toggles are reset for each test so flags from an earlier test do not carry over, and
    // HOST_TOGGLE is always kept.
    XMediatorToggles.setToggles(setOf(HOST_TOGGLE, *toggles))
    // The host is set to standIn's URL before this test builds any SDK object.
    HostSupplier.host = standIn.url()
    val app = RuntimeEnvironment.getApplication()
    // Initializes the process lifecycle owner with the application through reflection, as happens
    // at app startup.
    ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // Earlier tests in this JVM leave the process lifecycle's activity counts behind.
    (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
    return activity
}

/** A new instance of what XMediatorSdk forwards to, initialized: no state shared with other tests. */
internal fun initV1(activity: Activity, settings: InitSettings = InitSettings(), key: String = KEY): XMediatorSdkInstance {
    // Init is asynchronous: await polls until the callback has set result, and check fails the
    // test on anything other than Success.
    var result: InitResult? = null
    return XMediatorSdkInstance().apply {
        initialize(activity, key, settings, { result = it }, {})
        check(await { result } is InitResult.Success)
    }
}

internal fun initV2(activity: Activity) {
    var result: InitResult? = null
    // Repeat calls with KEY from later tests replay the first success.
    XMediatorSdkV2.initialize(activity, KEY) { result = it }
    check(await { result } is InitResult.Success)
}

/** Every listener callback, in order. */
internal class AdEvents : Rewarded.Listener, Interstitial.Listener, BannerListener {
    /**
     * Thread-safe, because callbacks may be added while the test thread reads the list.
     */
    val all = CopyOnWriteArrayList<String>()
    /**
     * The latest waterfall result, taken from onLoaded or onFailedToLoad and read for instance and
     * waterfall-id checks.
     */
    @Volatile var result: WaterfallResult? = null
    @Volatile var prebids: PrebiddingResults? = null

    /**
     * Waits until the named event has been recorded and returns every event so far, which the
     * timeout message also prints.
     */
    fun await(event: String) = await({ all }) { all.takeIf { event in it } }

    override fun onPrebiddingFinished(result: PrebiddingResults) { prebids = result }
    override fun onLoaded(loadResult: WaterfallResult) {
        result = loadResult
        // Records the name of the instance that filled, for example loaded AppLovin.
        all += "loaded ${loadResult.successResultOrNull()?.information?.name}"
    }
    override fun onFailedToLoad(loadError: LoadError, loadResult: WaterfallResult?) {
        // A failed load can come without a result, in which case the previous one is kept.
        loadResult?.let { result = it }
        all += "failedToLoad ${loadError.javaClass.simpleName}"
    }
    override fun onShowed() { all += "showed" }
    override fun onFailedToShow(showError: ShowError) { all += "failedToShow $showError" }
    override fun onImpression(loadResult: WaterfallResult) { all += "impression" }
    override fun onClicked() { all += "clicked" }
    override fun onDismissed() { all += "dismissed" }
    override fun onEarnedReward() { all += "reward" }
}

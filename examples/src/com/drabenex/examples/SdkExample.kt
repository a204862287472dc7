package com.drabenex.examples

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import backend.BackendStandIn
import com.drabenex.xmediator.core.delivery.InitSettings
import com.drabenex.xmediator.core.delivery.Interstitial
import com.drabenex.xmediator.core.delivery.Rewarded
import com.drabenex.xmediator.core.delivery.XMediatorSdk
import com.drabenex.xmediator.core.delivery.XMediatorSdkV2
import com.drabenex.xmediator.core.domain.banner.Banner
import com.drabenex.xmediator.core.domain.banner.BannerListener
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentInformation
import com.drabenex.xmediator.core.domain.core.errors.LoadError
import com.drabenex.xmediator.core.domain.core.errors.ShowError
import com.drabenex.xmediator.core.domain.initialization.entities.InitResult
import com.drabenex.xmediator.core.domain.initialization.entities.MediationResult
import com.drabenex.xmediator.core.domain.prebid.entities.PrebiddingResults
import com.drabenex.xmediator.core.domain.userproperties.UserProperties
import com.drabenex.xmediator.core.domain.userproperties.buildCustomProperties
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.google.gson.JsonParser
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What an app does with the SDK, on Robolectric: the backend stand-in answers from backend-config.json
 * and the ad networks' SDK stand-ins fill every id that does not contain "nofill".
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
    /**
     * Shadow of the main looper, shared by waitFor and the banner step; callbacks queued on the
     * main thread run only when this looper is idled.
     */
    private val mainLooper = shadowOf(Looper.getMainLooper())

    /** The SDK works on background threads and calls back on the main thread: run it until [done]. */
    private fun waitFor(done: () -> Boolean) {
        // Each round checks done, runs what is queued on the main looper and sleeps 10 ms. The
        // timeout therefore comes after about 1000 × 10 ms = 10 s of sleeping, plus the time the
        // idled tasks take. done is checked before the first idle, so a condition that is already
        // true returns at once.
        repeat(1000) { if (done()) return; mainLooper.idle(); Thread.sleep(10) }
        // error throws IllegalStateException, which fails the test.
        error("timed out")
    }

    @Test
    fun run() {
        // The backend stand-in, and the SDK pointed at it.
        val backend = BackendStandIn.start(javaClass.getResource("/backend-config.json")!!.readText())
        XMediatorToggles.setToggles(setOf("xmediator_x3m_host_disabled"))
        // HostSupplier is internal to the SDK: outside it, only its Java accessor reaches the host.
        Class.forName("com.drabenex.xmediator.core.utils.HostSupplier")
            .getMethod("setHost", String::class.java).invoke(null, backend.url())

        // The app starts: the process lifecycle (androidx.startup's job in an app), then an Activity.
        val app = RuntimeEnvironment.getApplication()
        // Runs before the Activity is built, so the process lifecycle is in place by the time the
        // Activity starts.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
        // setup drives the Activity through create, start and resume, so the SDK is handed a
        // started Activity.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Initialize through both entry points.
        val settings = InitSettings(userProperties = UserProperties("user-42"), consentInformation = ConsentInformation(hasUserConsent = true))
        // Filled by the callbacks, which run on the main thread while waitFor idles it; the test
        // reads these lists only between idles.
        val inits = mutableListOf<InitResult>()
        val mediations = mutableListOf<MediationResult>()
        // Returns a callback that tags its printout with the entry point's name and records the
        // result; onMediation does the same for mediation results.
        fun onInit(sdk: String) = { result: InitResult -> println("$sdk InitResult: $result"); inits += result }
        fun onMediation(sdk: String) = { result: MediationResult ->
            println("$sdk MediationResult: " + result.networks.joinToString { "${it.name} ${it.javaClass.simpleName}" })
            mediations += result
        }
        // Both entry points get the same app key and settings, and the test expects one
        // MediationResult from each.
        XMediatorSdk.initialize(activity, "example-app-key", settings, onInit("XMediatorSdk"), onMediation("XMediatorSdk"))
        XMediatorSdkV2.initialize(activity, "example-app-key", settings, onInit("XMediatorSdkV2"), onMediation("XMediatorSdkV2"))
        // The wait is on mediation results alone, and all is true on an empty list, so the next
        // check covers only the init results recorded by then.
        waitFor { mediations.size == 2 }
        assertTrue(inits.all { it is InitResult.Success })

        // Set after initialization: the same user id, now with a custom int "level" of 7.
        XMediatorSdk.setUserProperties(UserProperties("user-42", buildCustomProperties { addInt("level", 7) }))
        // Consent goes to both entry points, each through its own setter.
        XMediatorSdk.setConsentInformation(ConsentInformation(hasUserConsent = true, doNotSell = false))
        XMediatorSdkV2.setConsentInformation(ConsentInformation(hasUserConsent = true, doNotSell = false))

        // An interstitial (XMediatorSdk) and a rewarded ad (XMediatorSdkV2): in each waterfall the first
        // instance has no fill and the next one fills.
        val interstitialEvents = Printer("Interstitial")
        // The listener is set inside apply, before load is called, so the Printer records every
        // load callback from the first one on.
        val interstitial = Interstitial.create(activity, "interstitial").apply { listener = interstitialEvents }
        interstitial.load(buildCustomProperties { addString("screen", "menu") })
        // Polls isReady between looper idles; show is called only once it is true.
        waitFor { interstitial.isReady() }
        interstitial.show(activity)
        // Waits for onDismissed, the last callback the interstitial assertions expect, before
        // destroy is called.
        waitFor { "onDismissed" in interstitialEvents.events }
        interstitial.destroy()

        val rewardedEvents = Printer("Rewarded")
        val rewarded = Rewarded.createV2(activity, "rewarded").apply { listener = rewardedEvents }
        // Loads with no custom properties, unlike the interstitial.
        rewarded.load()
        waitFor { rewarded.isReady() }
        rewarded.show(activity)
        waitFor { "onDismissed" in rewardedEvents.events }
        rewarded.destroy()

        // A banner: loaded into its view, which the app shows; the impression counts once it has been visible.
        val bannerEvents = Printer("Banner")
        // The view is attached as the Activity's content before load, so it can become visible
        // once it is filled.
        val banner = Banner.create(activity, "banner", BannerSize.Phone).apply { listener = bannerEvents }
        activity.setContentView(banner.view)
        banner.load()
        // Readiness is taken from the recorded onLoaded text, which always begins with "onLoaded
        // by".
        waitFor { bannerEvents.events.any { it.startsWith("onLoaded") } }
        // Advances the looper clock by one second and runs whatever falls due. This gives the
        // banner time to report onImpression before it is destroyed.
        mainLooper.idleFor(Duration.ofSeconds(1))
        banner.destroy()

        // Notifications reach the backend asynchronously, so the test waits for at least seven
        // before printing them.
        waitFor { backend.notifications().size >= 7 }
        // Each body is parsed as a JSON object and only its placement_id is printed; a body that
        // is not a JSON object makes asJsonObject throw.
        backend.notifications().forEach { println("Backend received: ${it.name} for " + JsonParser.parseString(it.body).asJsonObject["placement_id"]) }
        // The last assertion still calls notifications() after this stop.
        backend.stop()

        // events[1] must be onLoaded, naming the filling network after a first instance that
        // failed; drop(2) then leaves only the show sequence.
        assertTrue(interstitialEvents.events[1].startsWith("onLoaded by AppLovin after [Unity Failure"))
        assertEquals(listOf("onShowed", "onImpression", "onDismissed"), interstitialEvents.events.drop(2))
        // The rewarded sequence is the same, with onEarnedReward between onImpression and
        // onDismissed.
        assertTrue(rewardedEvents.events[1].startsWith("onLoaded by Unity after [GoogleAdManager Failure"))
        assertEquals(listOf("onShowed", "onImpression", "onEarnedReward", "onDismissed"), rewardedEvents.events.drop(2))
        // Only the banner's last event is checked, so any number of earlier events, such as
        // onLoaded, may come before it.
        assertEquals("onImpression", bannerEvents.events.last())
        // distinct and sorted make the check ignore how many notifications of each name arrived
        // and in what order.
        assertEquals(listOf("earned_reward", "impression", "matched_request"), backend.notifications().map { it.name }.distinct().sorted())
    }
}

/** Prints each callback of one ad and keeps it for the checks. */
private class Printer(private val ad: String) : Interstitial.Listener, Rewarded.Listener, BannerListener {
    /**
     * Appended on every callback, and read by the test's waits and assertions.
     */
    val events = mutableListOf<String>()

    private fun say(event: String) {
        events += event
        println("$ad $event")
    }

    /**
     * Each bid is printed as its bidder name and result class.
     */
    override fun onPrebiddingFinished(result: PrebiddingResults) = say("onPrebiddingFinished: " + result.results.joinToString { "${it.bidderName} ${it.javaClass.simpleName}" })
    /**
     * successResultOrNull is null when no instance filled, which prints "onLoaded by null". The
     * bracketed list shows each instance's name and result class in instance order, e.g. "onLoaded
     * by B after [A Failure, B Success]".
     */
    override fun onLoaded(loadResult: WaterfallResult) = say("onLoaded by ${loadResult.successResultOrNull()?.information?.name}" +
        " after ${loadResult.instances.map { "${it.information.name} ${it.javaClass.simpleName}" }}")
    /**
     * Only the error is recorded; the waterfall result, which may be null, is dropped.
     */
    override fun onFailedToLoad(loadError: LoadError, loadResult: WaterfallResult?) = say("onFailedToLoad: $loadError")
    override fun onShowed() = say("onShowed")
    override fun onImpression(loadResult: WaterfallResult) = say("onImpression")
    override fun onClicked() = say("onClicked")
    override fun onDismissed() = say("onDismissed")
    override fun onFailedToShow(showError: ShowError) = say("onFailedToShow: $showError")
    override fun onEarnedReward() = say("onEarnedReward")
}

package com.drabenex.examples

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import backend.BackendStandIn
import com.drabenex.android.xmediator.unityproxy.banner.Banner
import com.drabenex.android.xmediator.unityproxy.banner.UnityBannerListener
import com.drabenex.android.xmediator.unityproxy.dto.*
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback
import com.drabenex.android.xmediator.unityproxy.initialize.UnityMediationCallback
import com.drabenex.android.xmediator.unityproxy.initialize.XMediatorSdkProxy
import com.drabenex.android.xmediator.unityproxy.interstitial.Interstitial
import com.drabenex.android.xmediator.unityproxy.interstitial.UnityInterstitialListener
import com.drabenex.android.xmediator.unityproxy.rewarded.Rewarded
import com.drabenex.android.xmediator.unityproxy.rewarded.UnityRewardedListener
import com.drabenex.xmediator.core.utils.XMediatorToggles
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Does Unity's part: calls the bridge as a game's scripts do and prints every callback that comes back.
 * The backend stand-in answers from backend-config.json (shared with SdkExample).
 */
@RunWith(RobolectricTestRunner::class)
class UnityBridgeExample {
    /**
     * Callbacks may arrive on another thread while the test thread reads the list; a
     * CopyOnWriteArrayList lets waitFor iterate it while another thread appends.
     */
    private val seen = CopyOnWriteArrayList<String>()

    private fun got(what: String) {
        println("unity <- $what   (thread ${Thread.currentThread().name})")
        // Only the text before the first space is kept: "interstitial.onLoaded waterfall a=0" is
        // stored as "interstitial.onLoaded", the form waitFor looks for.
        seen += what.substringBefore(' ')
    }

    private fun waitFor(event: String) {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s, after which
        // it fails and lists every event seen so far.
        repeat(1000) { if (event in seen) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        throw AssertionError("no $event, only $seen")
    }

    /**
     * Renders a load result as its instances, each written as id=result; only the log shows this,
     * since got keeps the first word.
     */
    private fun LoadResultDto.text() = "waterfall ${instances.joinToString { "${it.id}=${it.result}" }}"

    // Unity implements these through AndroidJavaProxy; here they are plain objects.
    private val initCallback = object : UnityInitCallback {
        override fun onInitCompleted(initResult: InitResultDto) =
            got("onInitCompleted result=${initResult.result} session=${initResult.sessionId}")
    }
    private val mediationCallback = object : UnityMediationCallback {
        override fun onMediationInitCompleted(mediationResult: MediationResultDto) =
            got("onMediationInitCompleted ${mediationResult.networks.joinToString { "${it.name} ok=${it.success}" }}")
    }

    /**
     * inner so its callbacks can call got on this test instance; a callback that a given ad type
     * never fires simply goes unused.
     */
    private inner class Listener(val ad: String) : UnityInterstitialListener, UnityRewardedListener, UnityBannerListener {
        override fun onPrebiddingFinished(results: Array<PrebidResultDto>) = got("$ad.onPrebiddingFinished ${results.size} bids")
        /**
         * extras are not printed.
         */
        override fun onLoaded(loadResult: LoadResultDto, extras: Map<String, Any>) = got("$ad.onLoaded ${loadResult.text()}")
        override fun onFailedToLoad(loadError: LoadErrorDto, loadResult: LoadResultDto?) =
            got("$ad.onFailedToLoad type=${loadError.type} ${loadError.message}")
        override fun onShowed() = got("$ad.onShowed")
        override fun onImpression(loadResult: LoadResultDto, extras: Map<String, Any>) = got("$ad.onImpression ${loadResult.text()}")
        override fun onNetworkImpression(instances: Array<InstanceDto>, extras: Map<String, Any>) =
            got("$ad.onNetworkImpression ${instances.size} instances")
        override fun onClicked() = got("$ad.onClicked")
        override fun onDismissed() = got("$ad.onDismissed")
        override fun onEarnedReward() = got("$ad.onEarnedReward")
        override fun onFailedToShow(showError: ShowErrorDto) = got("$ad.onFailedToShow type=${showError.typeId}")
    }

    @Test
    fun unityGame() {
        val standIn = BackendStandIn.start(javaClass.getResource("/backend-config.json")!!.readText())
        try {
            XMediatorToggles.setToggles(setOf("xmediator_x3m_host_disabled"))
            // HostSupplier is internal to the SDK; from outside it, Kotlin reaches its static setter by reflection.
            Class.forName("com.drabenex.xmediator.core.utils.HostSupplier")
                .getMethod("setHost", String::class.java).invoke(null, standIn.url())
            val app = RuntimeEnvironment.getApplication()
            // Called with the Application before the Activity is built.
            ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

            // Arguments are positional; the user properties carry the id "player-1" and no custom
            // properties.
            val settings = InitSettingsDto(true, false, "unity-1.0", null, UserPropertiesDto("player-1", null), null)
            // Initialization reports through both callbacks; the test waits only for the mediation
            // one.
            XMediatorSdkProxy.initialize(activity, "example-app-key", settings, initCallback, mediationCallback)
            waitFor("onMediationInitCompleted")
            // Sent after initialization completes, with a custom "level" of 12.
            XMediatorSdkProxy.setUserProperties(UserPropertiesDto("player-1", CustomPropertiesDto(mapOf("level" to 12))))
            XMediatorSdkProxy.setConsentInformation(ConsentInformationDto(hasUserConsent = true, doNotSell = false))

            // run makes the bridge object the receiver, so create, load, show and destroy all act
            // on it; each step waits for its own event before the next one.
            Interstitial().run {
                create(activity, "interstitial", true, false, Listener("interstitial"))
                // A null load passes no custom properties; the rewarded load below passes a
                // "source" entry.
                load(null); waitFor("interstitial.onLoaded")
                show(activity); waitFor("interstitial.onDismissed")
                destroy()
            }
            Rewarded().run {
                create(activity, "rewarded", true, false, Listener("rewarded"))
                load(CustomPropertiesDto(mapOf("source" to "shop"))); waitFor("rewarded.onLoaded")
                show(activity); waitFor("rewarded.onDismissed")
                destroy()
            }
            Banner().run {
                // The banner starts at the bottom position; the 0 and the two booleans are passed
                // as they stand.
                create(activity, "banner", 0, Banner.POSITION_BOTTOM, true, false, Listener("banner"))
                load(null); waitFor("banner.onLoaded")
                // Advances the main looper clock by 100 ms so pending banner work can run, then
                // waits for the impression.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); waitFor("banner.onImpression")
                // Moves the banner to the top, hides it and destroys it without waiting for any
                // callback.
                show(Banner.POSITION_TOP); hide(); destroy()
                shadowOf(Looper.getMainLooper()).idle()
            }
            println("backend received: " + standIn.notifications().joinToString { it.name })
            // The only assertion; every other step is checked just by its wait returning.
            assertTrue("rewarded.onEarnedReward" in seen)
        } finally {
            standIn.stop()
        }
    }
}

/*
 * Sets up Robolectric tests of the Unity proxy against the backend that standIn serves. CONFIG is
 * the mediation config that backend returns, and remoteLines captures what the remote logger would
 * send. Recorder logs every Unity-facing callback as a string, and UnityProxyHarness resets the
 * process-wide SDK, builds an activity and initializes the proxy. Tests then drive ads, wait with
 * Recorder.await or waitFor (both idle the main looper while polling), and must call stop() at the
 * end.
 */
package com.drabenex.android.xmediator.unityproxy

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import backend.BackendStandIn
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.AppenderBase
import com.drabenex.android.xmediator.unityproxy.banner.UnityBannerListener
import com.drabenex.android.xmediator.unityproxy.dto.*
import com.drabenex.android.xmediator.unityproxy.initialize.UnityInitCallback
import com.drabenex.android.xmediator.unityproxy.initialize.UnityMediationCallback
import com.drabenex.android.xmediator.unityproxy.initialize.XMediatorSdkProxy
import com.drabenex.android.xmediator.unityproxy.interstitial.UnityInterstitialListener
import com.drabenex.android.xmediator.unityproxy.rewarded.UnityRewardedListener
import com.drabenex.xmediator.core.delivery.XMediatorSdk
import com.drabenex.xmediator.core.delivery.XMediatorSdkInstance
import com.drabenex.xmediator.core.utils.HostSupplier
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.logger.papetrail.PaperTrailLogger
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The network and every instance use this class name, so every ad in CONFIG is mediated through
 * the same Unity network class.
 */
private const val UNITY = "com.drabenex.xmediator.mediation.unity.XMediatorUnityMediationNetwork"
/**
 * Builds the JSON for one waterfall instance. For example, unity("u-itt", 2.0, "itt") gives ecpm
 * 2.0 and params {"placement_id": "itt"}.
 */
private fun unity(id: String, ecpm: Double, placement: String) =
    """{"id": "$id", "classname": "$UNITY", "ecpm": $ecpm, "params": {"placement_id": "$placement"}}"""

/**
 * The interstitial waterfall lists u-nofill, u-itt and u-low at ecpm 3.0, 2.0 and 1.0, the order
 * the interstitial test expects back. The toggles turn remote logging on at info level for the
 * ad-load category, which the init tests probe.
 */
internal val CONFIG = """{
  "toggles": ["xmediator_x3m_remote_logging_enabled", "xmediator_x3m_remote_logging_level_info",
              "xmediator_x3m_remote_logging_category_ad_load"],
  "networks": [{"id": "unity", "name": "Unity", "classname": "$UNITY", "params": {"game_id": "g1"}}],
  "placements": [
    {"id": "itt", "ad_type": "interstitial", "instances": [${unity("u-nofill", 3.0, "nofill-itt")}, ${unity("u-itt", 2.0, "itt")}, ${unity("u-low", 1.0, "low")}]},
    {"id": "rew", "ad_type": "rewarded", "instances": [${unity("u-rew", 2.0, "rew")}]},
    {"id": "ban", "ad_type": "banner", "instances": [${unity("u-ban", 2.0, "ban")}]}
  ]}"""

/** What reaches the remote (Papertrail) logger: "appkey message", the log service itself left out. */
internal val remoteLines: MutableList<String> = CopyOnWriteArrayList<String>().also { lines ->
    PaperTrailLogger.getLogger("XMed").apply {
        // Removing the logger's own appenders and its additivity means events reach neither the
        // real service nor parent appenders; only the appender added below receives them.
        detachAndStopAllAppenders()
        isAdditive = false
        // A logback appender needs the logger's context and must be started, or it ignores events.
        addAppender(object : AppenderBase<ILoggingEvent>() {
            // appkey is read from the event's MDC, so once the proxy is initialized with
            // "unity-key", a probe logs as "unity-key probe".
            override fun append(e: ILoggingEvent) { lines += "${e.mdcPropertyMap["appkey"]} ${e.formattedMessage}" }
        }.apply { context = loggerContext; start() })
    }
}

/**
 * Runs every task on Robolectric's main looper that is due at the current clock; delayed tasks
 * stay queued.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Polls up to 10 s, idling the main looper, until [done] holds. */
internal fun waitFor(what: () -> Any, done: () -> Boolean) {
    // done is checked before each idle, so a condition that already holds returns without running
    // the looper. The limit comes from 1000 tries with a 10 ms sleep each.
    repeat(1000) { if (done()) return; idle(); Thread.sleep(10) }
    fail("timed out: ${what()}")
}

/** Every Unity callback in order, as "name:code"; off-executor deliveries are marked. */
internal class Recorder : UnityInitCallback, UnityMediationCallback, UnityInterstitialListener,
    UnityRewardedListener, UnityBannerListener {
    val events = CopyOnWriteArrayList<String>()
    @Volatile var init: InitResultDto? = null
    @Volatile var mediation: MediationResultDto? = null
    @Volatile var loaded: LoadResultDto? = null

    private fun add(e: String) {
        // Only callbacks on the XMediatorUnityProxy thread are stored bare. A callback from any
        // other thread is stored as "loaded@<thread name>", which await("loaded") does not count.
        events += if (Thread.currentThread().name == "XMediatorUnityProxy") e else "$e@${Thread.currentThread().name}"
    }

    /**
     * Each wanted string must appear in events at least as often as it appears among the
     * arguments, in any order. For example, await("prebid", "loaded", "prebid", "loaded") waits
     * for two of each.
     */
    fun await(vararg wanted: String) = waitFor({ events }) { wanted.all { w -> events.count { it == w } >= wanted.count { it == w } } }

    override fun onInitCompleted(initResult: InitResultDto) { init = initResult; add("init:${initResult.result}") }
    override fun onMediationInitCompleted(mediationResult: MediationResultDto) { mediation = mediationResult; add("mediation") }
    override fun onPrebiddingFinished(results: Array<PrebidResultDto>) = add("prebid")
    override fun onLoaded(loadResult: LoadResultDto, extras: Map<String, Any>) { loaded = loadResult; add("loaded") }
    override fun onFailedToLoad(loadError: LoadErrorDto, loadResult: LoadResultDto?) = add("loadFailed:${loadError.type}")
    override fun onNetworkImpression(instances: Array<InstanceDto>, extras: Map<String, Any>) = add("networkImpression")
    override fun onEarnedReward() = add("reward")
    override fun onShowed() = add("showed")
    override fun onImpression(loadResult: LoadResultDto, extras: Map<String, Any>) = add("impression")
    override fun onClicked() = add("clicked")
    override fun onDismissed() = add("dismissed")
    override fun onFailedToShow(showError: ShowErrorDto) = add("showFailed:${showError.typeId}")
}

/** A fresh SDK pointed at a new backend stand-in, an activity, and the proxy initialized as Unity does (after [refusedInits] refused tries). */
internal class UnityProxyHarness(settings: InitSettingsDto = InitSettingsDto(false, false, null, null, null, null), refusedInits: Int = 0) {
    val standIn: BackendStandIn = BackendStandIn.start(CONFIG)
    val activity: Activity
    val recorder = Recorder()

    init {
        // remoteLines is shared by the whole process; clearing it keeps lines from an earlier test
        // out of this test's checks.
        remoteLines.clear()
        XMediatorToggles.setToggles(setOf("xmediator_x3m_host_disabled"))
        HostSupplier.host = standIn.url()
        // The SDK is a process singleton: drop the state an earlier test left (other key, other stand-in).
        val sdk = XMediatorSdk.instance
        // Nulling diComponent, and replacing initializationState with a fresh instance of its own
        // type built through its no-argument constructor, makes the next initialize start from
        // scratch.
        XMediatorSdkInstance::class.java.getDeclaredField("diComponent").apply { isAccessible = true }.set(sdk, null)
        XMediatorSdkInstance::class.java.getDeclaredField("initializationState").apply {
            isAccessible = true
            set(sdk, type.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
        }
        XMediatorLogger.clear()
        val app = RuntimeEnvironment.getApplication()
        // Binds ProcessLifecycleOwner to this application by reflection before the activity is
        // built.
        ProcessLifecycleOwner::class.java.getMethod("init\$lifecycle_process_release", Context::class.java).invoke(null, app)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Earlier tests in this JVM leave the process lifecycle's activity counts behind.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
        standIn.failInits(refusedInits)
        // Makes one initialize call per try and awaits each before the next. With refusedInits =
        // 1, the first call waits for init:1 and the second for init:0; both use recorder as the
        // init and mediation callback.
        repeat(refusedInits + 1) { XMediatorSdkProxy.initialize(activity, "unity-key", settings, recorder, recorder); recorder.await("init:${if (it < refusedInits) 1 else 0}") }
        // Tests can load ads as soon as the constructor returns, because mediation has been
        // reported by then.
        recorder.await("mediation")
    }

    /** Leaves no stand-in, remote appender or toggles behind for later tests. */
    fun stop() {
        // Only the backend, logger and toggles are cleared here; the next harness performs the
        // reflective SDK reset itself.
        standIn.stop()
        XMediatorLogger.clear()
        XMediatorToggles.setToggles(emptySet())
        XMediatorToggles.setInternalToggles(emptySet())
    }
}

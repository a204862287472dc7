/*
 * Drives one mediation network adapter the way the core does, for the per-network tests. It
 * resolves the network class by name through the caching wrapper provider. It then offers helpers
 * for init, adapter creation, load, show and banners, and records every adapter callback in an
 * Events list. Calls that may wait on the network run on an IO coroutine while the test thread
 * keeps turning Robolectric's main looper. load and show turn the looper themselves, so posted
 * callbacks arrive before the caller looks at the events.
 */
package com.drabenex.xmediator.mediation

import android.app.Activity
import android.os.Looper
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.banner.states.BannerAdapterWrapper
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsent
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.initialization.entities.InitPartner
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.MediationNetworkWrapperFactory
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.AdapterRewardListener
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.stats.StatsRepositoryDefault
import com.drabenex.xmediator.core.infrastructure.providers.ReflectingMediationNetworkProvider
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Every callback an adapter reports, in order. */
internal class Events : ArrayList<String>(), LoadableListener, AdapterShowListener, AdapterRewardListener {
    override fun onLoaded(creativeId: String?) { add("loaded") }
    /**
     * Errors are recorded through their toString, so tests compare the full text, such as
     * failed:RequestFailed(...).
     */
    override fun onFailedToLoad(adapterLoadError: AdapterLoadError) { add("failed:$adapterLoadError") }
    override fun onShowed() { add("showed") }
    override fun onFailedToShow(adapterShowError: AdapterShowError) { add("showFailed:$adapterShowError") }
    override fun onClicked() { add("clicked") }
    override fun onDismissed() { add("dismissed") }
    override fun onNetworkImpression() { add("impression") }
    override fun onEarnReward() { add("reward") }
}

/** One network reached as the core reaches it: by class name, through its cached wrapper. */
internal class NetworkHarness(className: String) {
    /**
     * The repository below reads this on every consent lookup, so a test may change it after
     * construction.
     */
    var consent = CMPEnrichedConsent()
    val app = RuntimeEnvironment.getApplication()
    /**
     * setup takes the activity to resumed. This field also keeps the activity strongly reachable
     * for the weak reference.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val activityRef = WeakReference<Activity?>(activity)
    /**
     * The cast throws if the class name can't be resolved to a network wrapper.
     */
    val wrapper = (CachingMediationNetworkWrapperProvider(
        ReflectingMediationNetworkProvider(),
        MediationNetworkWrapperFactory(CoroutineDispatchers(), StatsRepositoryDefault(),
            object : CMPEnrichedConsentRepository { override fun get() = consent })
    ).get(className) as Either.Success).value

    /**
     * Runs the tasks now queued on the main looper, which is where posted network callbacks get
     * delivered.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs off the main thread while the main looper is idled, as network callbacks need. */
    fun <T> await(block: suspend () -> T): T {
        // The block runs on IO so the test thread stays free to turn the looper. Run on the test
        // thread, it would wait for callbacks that need that same looper.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        // There are at most 500 rounds of idle plus a 10 ms sleep, about 5 s of sleeping, before
        // the wait gives up.
        repeat(500) {
            // runBlocking only unwraps the finished result here, or rethrows the exception the
            // block ended with.
            if (result.isCompleted) return runBlocking { result.await() }
            idle()
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Each helper passes its pairs as the network's parameter map; init names the partner net.
     */
    fun init(vararg p: Pair<String, Any>) = await { wrapper.initIfRequired(InitPartner("net", mapOf(*p)), app, activityRef) }
    fun interstitial(vararg p: Pair<String, Any>) = await { wrapper.createInterstitialAdapter(mapOf(*p), app, activityRef) }
    fun rewarded(vararg p: Pair<String, Any>) = await { wrapper.createRewardedAdapter(mapOf(*p), app, activityRef) }
    fun banner(vararg p: Pair<String, Any>) = await { wrapper.createBannerAdapter(BannerSize.Phone, mapOf(*p), app, activityRef) }

    /** As AdapterLoader: listener set, load, outcome awaited on the main looper. */
    fun <L : Loadable> load(created: Either<AdapterLoadError, L>): Pair<L, Events> {
        // The cast throws if creation failed, which ends the test at this point.
        val adapter = (created as Either.Success).value
        val events = Events()
        // The listener is set before load, so callbacks fired during load itself are recorded.
        adapter.loadListener = events
        adapter.load()
        idle()
        return adapter to events
    }

    /** As Fullscreen.show (only a rewarded ad gets a reward listener); click() runs right after show, before the looper turns. */
    fun show(adapter: InterstitialAdapter, events: Events, rewarded: Boolean = true, click: () -> Unit) {
        assertTrue(adapter.isReady())
        adapter.showListener = events
        (adapter as? RewardedAdapter)?.takeIf { rewarded }?.rewardListener = events
        adapter.show(activity)
        click()
        idle()
    }

    /** Load, show if filled, then destroy as the next load does; a failed adapter is dropped as the core drops it. */
    fun loadAndShow(created: Either<AdapterLoadError, InterstitialAdapter>, rewarded: Boolean = true, click: () -> Unit = {}): Events {
        val (adapter, events) = load(created)
        // Any outcome other than a single loaded event, a failure included, skips both show and
        // destroy and returns the events as they stand.
        if (events == listOf("loaded")) show(adapter, events, rewarded, click).also { adapter.destroy() }
        return events
    }

    /**
     * The wrapper makes the banner adapter Loadable. Its show listener is set afterwards, on the
     * wrapper, so later clicks land in the same Events.
     */
    fun loadBanner(created: Either<AdapterLoadError, BannerAdapter>): Pair<BannerAdapter, Events> =
        load(Either.Success(BannerAdapterWrapper((created as Either.Success).value)))
            .also { (banner, events) -> banner.showListener = events }
}

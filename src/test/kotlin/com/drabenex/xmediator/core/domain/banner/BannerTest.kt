/*
 * Unit tests for Banner's retry timing, its Timer and BannerStateMachine. They run on
 * Robolectric's paused main looper, so time moves only when idleFor advances it. The banner test
 * wires Banner to a resolver that always fails and records SystemClock.uptimeMillis on each call,
 * so the gaps between calls show the retry schedule. The timer test pauses and resumes a scheduled
 * task and checks that it fires once. The machine test feeds a fixed list of actions and checks
 * which ones are accepted.
 */
package com.drabenex.xmediator.core.domain.banner

import android.os.Looper
import android.os.SystemClock
import com.drabenex.xmediator.core.domain.*
import com.drabenex.xmediator.core.domain.banner.states.BannerAction.*
import com.drabenex.xmediator.core.domain.banner.states.BannerStateMachine
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.HttpError
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.mediation.*
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.GetBidsDefault
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import java.lang.ref.WeakReference
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerTest {
    @Test
    fun failedLoadsRetryWithCappedExponentialBackoffThatRestartsOnCallerLoad() {
        val times = mutableListOf<Long>()
        // Every resolve fails with a socket timeout and logs the looper clock, so successive
        // differences are the retry delays.
        val resolve = FakeResolve {
            times += SystemClock.uptimeMillis()
            error(ResolveWaterfallResult.Failure(HttpError.SocketTimeout))
        }
        val inflater = object : EmbeddableInflater {
            override val view: ViewVisibilityFrameLayout? = null
            override fun inflate(embeddable: Embeddable) = Unit
            override fun destroy() = Unit
        }
        // Every class name maps to a FakeNetwork, which has no adapters.
        val networks = object : MediationNetworkProvider { override fun get(adapterClassName: String) = success(FakeNetwork()) }
        val bidders = object : BidderAdapterFactory {
            override suspend fun create(clientBidderNetwork: ClientBidderNetwork, bidSlot: BidSlot, consent: ConsentConfiguration) = TODO()
        }
        val bids = GetBidsDefault.create(
            "p", FakeSession, bidders, CachingMediationNetworkWrapperProvider(networks, MediationNetworkWrapperFactory(unconfined, FakeStats(), noConsent)),
            noConsent, application = RuntimeEnvironment.getApplication(), activityWeakReference = WeakReference(null), uuid = "u",
        )
        val logger = AdTypeLogger("b", "u")
        // The timer and the first dispatcher use Main, so all scheduling waits on the paused
        // looper. RetryLoad starts at 1000 ms, doubles each time and caps at 3000.
        val banner = Banner(
            "p", "u", inflater, resolve, Timer(Dispatchers.Main, taskName = "Autorefresh", adTypeLogger = logger), 30000, null,
            CoroutineDispatchers(Dispatchers.Main, Dispatchers.Unconfined, Dispatchers.Unconfined), bids,
            RetryLoad(initialDelay = 1000, multiplier = 2f, maxDelay = 3000), notifierProvider, adTypeLogger = logger,
        )
        val rec = Rec()
        banner.listener = rec
        val looper = shadowOf(Looper.getMainLooper())

        banner.load()
        // Over 9000 ms, a failure at 0 is followed by retries 1000, 2000, 3000 and 3000 ms apart,
        // at 1000, 3000, 6000 and 9000.
        looper.idleFor(Duration.ofMillis(9000))
        // A caller load resolves at once and restarts the delay at 1000, which gives the gap of 0
        // and then 1000.
        banner.load()
        looper.idleFor(Duration.ofMillis(1000))
        // After destroy there are no more retries, and this load reports AlreadyUsed without
        // resolving, so the next 20 s add no time.
        banner.destroy()
        banner.load()
        looper.idleFor(Duration.ofMillis(20000))

        assertEquals(listOf(1000L, 2000L, 3000L, 3000L, 0L, 1000L), times.zipWithNext { a, b -> b - a })
        assertEquals("AlreadyUsed", rec.events.last())
    }

    @Test
    fun pausedTimerKeepsItsRemainingTimeAndFiresOnce() {
        val fired = mutableListOf<Long>()
        val timer = Timer(Dispatchers.Main, taskName = "t", adTypeLogger = AdTypeLogger("b", "u"))
        val looper = shadowOf(Looper.getMainLooper())
        val start = SystemClock.uptimeMillis()
        // Due at 1000 ms, so after 400 ms there are 600 ms left.
        timer.schedule(1000) { fired += SystemClock.uptimeMillis() - start }
        looper.idleFor(Duration.ofMillis(400))
        // While paused for 5000 ms, the remaining 600 ms is kept instead of running down.
        timer.pause()
        looper.idleFor(Duration.ofMillis(5000))
        // Resumed at 5400 ms, so it fires at 6000.
        timer.resume()
        looper.idleFor(Duration.ofMillis(5000))
        // A second resume after the task has fired does nothing.
        timer.resume()
        timer.schedule(200) { fired += -1 }
        // Cancelled before the resume, so this task never fires and only 6000 is recorded.
        timer.cancel()
        timer.resume()
        looper.idleFor(Duration.ofMillis(5000))
        assertEquals(listOf(6000L), fired)
    }

    @Test
    fun stateMachineRefusesFillsOutsideLoadingAndReportsAlreadyUsedOnlyForLoadAfterDestroy() {
        var alreadyUsed = 0
        // The lambda counts each AlreadyUsed report, and perform returns whether an action was
        // accepted.
        val machine = BannerStateMachine { alreadyUsed++ }.stateMachine
        val actions = listOf(Fill, Load, Load, NoFill, Fill, Load, Fill, RequestFailed, Load, Destroy, Destroy, Load)
        // Fill is refused at the start. Load is accepted, and again while loading, and NoFill is
        // accepted. Fill is then refused, while Load and Fill are accepted. RequestFailed is
        // refused after a fill and Load is accepted. The first Destroy is accepted and the second
        // refused, and the final Load is refused with the single AlreadyUsed.
        assertEquals(
            listOf(false, true, true, true, false, true, true, false, true, true, false, false),
            actions.map { machine.perform(it) },
        )
        assertEquals(1, alreadyUsed)
    }
}

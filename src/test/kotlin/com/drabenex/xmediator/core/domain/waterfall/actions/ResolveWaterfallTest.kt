/*
 * Runs the waterfall resolver over a configured list of instances and checks, for each one,
 * whether it was tried, skipped, failed or filled. A fake clock, moved forward by each adapter
 * load, drives both the confidence timeout and the per-instance timeouts, so the outcome depends
 * only on list order, confidence and elapsed fake time. Adapters are built through a recording
 * factory, which shows which instances were actually created.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.*
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.*
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.userproperties.*
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.*
import com.drabenex.xmediator.core.domain.waterfall.entities.result.*
import java.lang.ref.WeakReference
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResolveWaterfallTest {
    /**
     * Fake clock in milliseconds, shared by the loader and the resolver.
     */
    private var now = 1_000_000L
    private val created = mutableListOf<String>()
    private val noFill = "LoadFailed(adapterCode=3, errorName=null, reason=null)"
    private val stats = FakeStats()

    /** Each load takes 150 ms; the id says how it ends: fill, nofill, throw, or silent (never answers). */
    private inner class Ad(val id: String) : Loadable {
        override var loadListener: LoadableListener? = null
        override fun load() {
            now += 150
            when {
                id.startsWith("fill") -> loadListener?.onLoaded(id)
                id.startsWith("nofill") -> loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(3))
                id.startsWith("throw") -> throw IllegalStateException()
            }
        }
    }

    /**
     * Records each created instance id; instances skipped before creation or rejected for their
     * class name never appear.
     */
    private val factory = object : LoadableFactory {
        override suspend fun create(mediationNetworkWrapper: MediationNetworkWrapper, config: WaterfallAdapterConfiguration, application: Application, activityWeakReference: WeakReference<Activity?>) =
            success(Ad(config.id).also { created += config.id })
    }
    private val networks = object : MediationNetworkProvider {
        override fun get(adapterClassName: String) = if (adapterClassName == "bad") error(AdapterLoadError.InvalidClassname) else success(FakeNetwork())
    }
    private val appStatus = object : AppStatusProvider { override suspend fun get() = AppStatus(true, emptyList()) }

    private fun resolve(threshold: Int, timeout: Long, vararg instances: Pair<String, Int>): ResolveWaterfallResult.Success = runBlocking {
        // Every instance gets network class "net" except "bad", whose class name the provider
        // rejects; "silent" gets a 50 ms timeout, which its 150 ms load always exceeds, and the
        // others get 5000 ms.
        val configs = instances.map { (id, confidence) -> WaterfallAdapterConfiguration(id, id, if (id == "bad") id else "net", 1f, confidence, if (id == "silent") 50 else 5000, emptyMap(), null) }
        val repository = object : WaterfallRepository {
            override suspend fun find(waterfallRequest: WaterfallRequest) = success(Waterfall("w", "l", configs, threshold, timeout, notifyParams = null))
        }
        val requests = WaterfallRequestFactory("p", AdType.INTERSTITIAL, false, false, FakeSession, appDetails, device, stats, UserPropertiesService(), appStatus, consentRepository = noConsent)
        val provider = CachingMediationNetworkWrapperProvider(networks, MediationNetworkWrapperFactory(unconfined, stats, noConsent))
        val loader = AdapterLoader("u", provider, unconfined, RuntimeEnvironment.getApplication(), WeakReference(null), factory) { now }
        val result = ResolveWaterfall("p", requests, repository, loader, unconfined, { now }, stats, "u", notifier())(BidResult(emptyList(), emptyList()), CustomProperties())
        (result as Either.Success).value
    }

    /**
     * Reduces each instance result to short text, so a whole waterfall compares as one list.
     */
    private fun InstanceResult.text() = when (this) {
        is InstanceResult.Success -> "ok:${information.id}"
        is InstanceResult.Failure -> "$error"
        is InstanceResult.Unused -> "unused:${information.id}"
    }

    @Test
    fun triesInOrderUntilFirstFillAndSkipsLowConfidenceAfterTimeout() {
        // Threshold 50, confidence timeout 100 ms. "nofill" moves the clock 150 ms and fails, so
        // the timeout has passed and "low" (10, below 50) is skipped for it; confidence -1 is
        // skipped with no_reason; "silent" times out after 50 ms; "bad" fails on its class name;
        // "throw" becomes Unexpected; "fill", at exactly 50, is tried and fills, which leaves
        // "fill2" unused.
        val result = resolve(
            50, 100,
            "nofill" to 90, "low" to 10, "never" to -1, "silent" to 80, "bad" to 80, "throw" to 80, "fill" to 50, "fill2" to 90,
        )
        assertEquals(
            listOf(noFill, "Skipped(reason=confidence_timeout)", "Skipped(reason=no_reason)", "Timeout", "InvalidClassname", "Unexpected", "ok:fill", "unused:fill2"),
            result.waterfallResult.instances.map { it.text() },
        )
        assertEquals(listOf("nofill", "silent", "throw", "fill"), created)
        assertEquals("fill", (result.adapter as Ad).id)
        // 5 counts the attempted instances up to and including the fill (nofill, silent, bad,
        // throw, fill); skipped instances are not counted.
        assertEquals(5, result.waterfallResult.extras["waterfall_attempt_position"])
    }

    @Test
    fun withoutConfidenceTimeoutLowConfidenceIsTriedAndNoFillHasNoAdapter() {
        // With no confidence timeout, a confidence of 10 below threshold 50 is still tried.
        val result = resolve(50, Long.MAX_VALUE, "nofill" to 10)
        assertEquals(listOf(noFill), result.waterfallResult.instances.map { it.text() })
        assertNull(result.adapter)
        // An unbounded confidence timeout is reported as -1, and a waterfall without a fill has no
        // attempt position.
        assertEquals(-1L, result.waterfallResult.extras["waterfall_confidence_timeout"])
        assertNull(result.waterfallResult.extras["waterfall_attempt_position"])
    }
}

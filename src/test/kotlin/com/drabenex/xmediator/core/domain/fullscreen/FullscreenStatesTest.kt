/*
 * Drives the fullscreen ad state machine through load, show, dismiss, failure and destroy, in
 * strict and in relaxed mode, and checks the load and show events it reports. Each load resolves
 * its waterfall through a fake that waits on a queue of results, so a test decides when each load
 * finishes and with what result. The unconfined dispatcher delivers each queued result to the
 * listeners before the next statement runs, so the event lists can be compared in call order.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.domain.*
import com.drabenex.xmediator.core.domain.core.HttpError
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.GetBids
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import kotlinx.coroutines.channels.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FullscreenStatesTest {
    /**
     * Adapter double whose readiness can be switched off and which records whether it was
     * destroyed; the fullscreen sets its show listener, which tests call to simulate a dismiss or
     * a failed show.
     */
    private class Ad : InterstitialAdapter() {
        var ready = true
        var destroyed = false
        override fun isReady() = ready
        override fun onLoad() = Unit
        override fun onShowed(activity: Activity) = Unit
        override fun onDestroy() { destroyed = true }
    }

    /**
     * Unlimited, so trySend never fails; a load with nothing queued stays in Loading until a
     * result is sent.
     */
    private val results = Channel<Resolved>(Channel.UNLIMITED)
    private val resolve = FakeResolve { results.receive() }
    private val bids = object : GetBids { override suspend fun invoke() = BidResult(emptyList(), emptyList()) }
    private val rec = Rec()
    private val activity = Activity()

    /**
     * Both listeners go to one recorder, so load and show events interleave in a single list.
     */
    private fun Fullscreen.listened() = apply { loadListener = rec; showListener = rec }
    private fun fullscreen(relaxed: Boolean) =
        Fullscreen("u", "p", AdType.INTERSTITIAL, resolve, unconfined, bids, AdTypeLogger("i", "u"), notifierProvider, relaxed).listened()

    /**
     * Queues the result first, so the resolve that load starts finishes at once.
     */
    private fun Fullscreen.loadWith(result: Resolved) {
        results.trySend(result); load()
    }

    @Test
    fun strictRefusesShowBeforeFillAndEverythingAfterUse() {
        val f = fullscreen(relaxed = false)
        val ad = Ad()
        // Before any load, show gets NotRequested; the next load waits on the empty queue, so the
        // following show gets Loading and the second load starts no new resolve.
        f.show(activity)
        f.load()
        f.show(activity)
        f.load()
        // Sending now resumes the pending resolve, which gives the loaded event.
        results.trySend(resolved(ad))
        assertTrue(f.isReady())
        // From here the used-up fullscreen answers further loads and shows with AlreadyUsed, also
        // after the dismiss; the three calls before the dismiss yield two such events, and none of
        // them restarts the waterfall.
        f.load()
        f.show(activity)
        f.show(activity)
        f.load()
        ad.showListener!!.onDismissed()
        f.load()
        f.show(activity)
        assertEquals(
            listOf("NotRequested", "Loading", "loaded", "AlreadyUsed", "AlreadyUsed", "dismissed", "AlreadyUsed", "AlreadyUsed"),
            rec.events,
        )
        // Only the first load ever reached the resolver.
        assertEquals(1, resolve.calls)
    }

    @Test
    fun strictGoesBackToIdleAfterNoFillFailedRequestUnavailableOrShowFailed() {
        val f = fullscreen(relaxed = false)
        val (gone, failing) = Ad() to Ad()
        // NoFill and a failed request both leave the fullscreen idle, so each following load
        // resolves again.
        f.loadWith(resolved(null))
        f.loadWith(error(ResolveWaterfallResult.Failure(HttpError.SocketTimeout)))
        f.loadWith(resolved(gone))
        // The adapter stops reporting ready after the fill, so the show gets NoLongerAvailable and
        // the fullscreen can load again.
        gone.ready = false
        f.show(activity)
        f.loadWith(resolved(failing))
        // The new load replaced the stale adapter and destroyed it.
        assertTrue(gone.destroyed)
        f.show(activity)
        // A failed show also returns to idle: the load after it starts a fifth resolve, which
        // stays pending because nothing is queued.
        failing.showListener!!.onFailedToShow(AdapterShowError.ShowFailed(7))
        f.load()
        // After destroy, both load and show are refused with AlreadyUsed.
        f.destroy()
        f.load()
        f.show(activity)
        assertEquals(
            listOf("NoFill", "RequestFailed(httpError=SocketTimeout)", "loaded", "NoLongerAvailable", "loaded",
                "ShowFailed(adapterCode=7, errorName=null)", "AlreadyUsed", "AlreadyUsed"),
            rec.events,
        )
        assertEquals(5, resolve.calls)
    }

    @Test
    fun relaxedToggleAllowsReloadWhenLoadedAndAfterDismiss() {
        // This constructor call passes no relaxed argument, so relaxed mode is switched on through
        // the private internal toggle set, reached by reflection.
        @Suppress("UNCHECKED_CAST")
        val internal = XMediatorToggles::class.java.getDeclaredField("internalToggles").apply { isAccessible = true }.get(null) as MutableSet<String>
        internal += "xmediator_fullscreen_relaxed_state_machine_enabled"
        val f = try {
            Fullscreen("u", "p", AdType.REWARDED, resolve, unconfined, bids, AdTypeLogger("r", "u"), notifierProvider).listened()
        } finally {
            // The toggle is removed right after construction, yet relaxed behaviour holds below,
            // so the flag is read when the fullscreen is built; other tests find the set
            // unchanged.
            internal -= "xmediator_fullscreen_relaxed_state_machine_enabled"
        }
        val (first, second) = Ad() to Ad()
        f.loadWith(resolved(first))
        // Relaxed mode accepts a load while loaded: the new fill replaces the first adapter, which
        // is destroyed.
        f.loadWith(resolved(second))
        assertTrue(first.destroyed)
        f.show(activity)
        second.showListener!!.onDismissed()
        // After a dismiss, relaxed mode loads again instead of answering AlreadyUsed.
        f.loadWith(resolved(Ad()))
        assertEquals(listOf("loaded", "loaded", "dismissed", "loaded"), rec.events)
        assertTrue(f.isReady())
    }
}

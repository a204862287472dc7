/*
 * Exercises the Unity proxy end to end through UnityProxyHarness. Each test starts a harness and
 * drives Interstitial, Rewarded, Banner or XMediatorSdkProxy. It then checks the recorder's
 * ordered event strings and the requests the backend received. Events are compared after drop(2),
 * which skips the "init:0" and "mediation" that every harness records while starting. dtoCodes
 * pins the numeric codes these strings contain.
 */
package com.drabenex.android.xmediator.unityproxy

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.drabenex.android.xmediator.unityproxy.banner.Banner
import com.drabenex.android.xmediator.unityproxy.dto.*
import com.drabenex.android.xmediator.unityproxy.initialize.XMediatorSdkProxy
import com.drabenex.android.xmediator.unityproxy.interstitial.Interstitial
import com.drabenex.android.xmediator.unityproxy.rewarded.Rewarded
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.HttpError
import com.drabenex.xmediator.core.domain.core.errors.InstanceError
import com.drabenex.xmediator.core.domain.core.errors.LoadError
import com.drabenex.xmediator.core.domain.core.errors.ShowError
import com.drabenex.xmediator.core.domain.initialization.entities.InitResult
import com.drabenex.xmediator.core.domain.initialization.entities.NetworkInitResult
import com.drabenex.xmediator.core.domain.prebid.entities.PrebidResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UnityProxyTest {
    /**
     * Holds every harness a test starts, so tearDown can stop each one even when an assertion has
     * failed.
     */
    private val started = mutableListOf<UnityProxyHarness>()

    private fun start(h: UnityProxyHarness = UnityProxyHarness()) = h.also { started += it }

    @After
    fun tearDown() = started.forEach { it.stop() }

    @Test
    fun initializeConvertsResultsAndSwitchesOnRemoteLoggingFromPreferences() {
        val h = start(UnityProxyHarness(InitSettingsDto(false, false, "1.0", null, UserPropertiesDto("u-init", null), null)))
        // Result 0 is InitResult.Success, as dtoCodes shows.
        assertEquals(listOf(0, true), h.recorder.init!!.run { listOf(result, sessionId != null) })
        assertEquals(listOf("Unity" to true), h.recorder.mediation!!.networks.map { it.name to it.success })
        assertEquals(listOf("init:0", "mediation"), h.recorder.events)
        // The user id from InitSettingsDto must appear in the one init request the backend
        // received.
        assertTrue(h.standIn.initRequests().single().contains("u-init"))
        // init toggles -> bridge preferences -> the wrapper initialize registered sends logs remotely
        XMediatorLogger.info(Category("AD-LOAD")) { "probe" }
        waitFor({ remoteLines }) { "unity-key probe" in remoteLines }
    }

    @Test
    fun aRetriedInitializeAppliesTheLatestRemoteLoggingToggles() {
        val h = start(UnityProxyHarness(refusedInits = 1))
        // distinct() keeps first occurrences in order, so this checks that the refused init:1 came
        // before init:0 and mediation.
        assertEquals(listOf("init:1", "init:0", "mediation"), h.recorder.events.distinct())
        XMediatorLogger.info(Category("AD-LOAD")) { "probe" }
        waitFor({ remoteLines }) { "unity-key probe" in remoteLines }
    }

    @Test
    fun userPropertiesAndConsentReachTheWaterfallRequest() {
        val h = start()
        XMediatorSdkProxy.setUserProperties(UserPropertiesDto("u-set", CustomPropertiesDto(mapOf("level" to 7))))
        // Both are set after init but before the load, and must still reach the single waterfall
        // request.
        XMediatorSdkProxy.setConsentInformation(ConsentInformationDto(true, null))
        Interstitial().apply { create(h.activity, "itt", false, false, h.recorder); load(null) }
        h.recorder.await("loaded")
        val body = h.standIn.waterfallRequests().single()
        assertTrue(body, body.contains("u-set") && body.contains("\"has_user_consent\":true"))
    }

    @Test
    fun interstitialLoadsPastNoFillShowsAndDestroys() {
        val h = start()
        val ad = Interstitial()
        ad.create(h.activity, "itt", false, false, h.recorder)
        // Showing before any load fails with code 0, which dtoCodes maps to
        // ShowError.NotRequested. It is the first event after drop(2).
        ad.show(h.activity)
        ad.load(null)
        h.recorder.await("loaded")
        val instances = h.recorder.loaded!!.instances
        // Instances come back in CONFIG's ecpm order of 3.0, 2.0 and 1.0, with u-nofill marked -1.
        assertEquals(listOf("u-nofill" to -1, "u-itt" to 0, "u-low" to 1), instances.map { it.id to it.result })
        // The no-fill instance's error type 0 is InstanceError.LoadFailed in dtoCodes.
        assertEquals(0, instances[0].error!!.type)
        ad.show(h.activity)
        h.recorder.await("dismissed")
        ad.destroy()
        // A destroyed ad refuses to load again; code 3 is LoadError.AlreadyUsed in dtoCodes.
        ad.load(null)
        h.recorder.await("loadFailed:3")
        assertEquals(listOf("showFailed:0", "prebid", "loaded", "showed", "impression", "dismissed", "loadFailed:3"), h.recorder.events.drop(2))
    }

    @Test
    fun rewardedLoadsWithCustomPropertiesRewardsAndDestroys() {
        val h = start()
        val ad = Rewarded()
        ad.create(h.activity, "rew", false, false, h.recorder)
        // Custom properties given to load must appear in the body of the waterfall request.
        ad.load(CustomPropertiesDto(mapOf("tier" to "gold", "tags" to arrayOf("a", "a"))))
        h.recorder.await("loaded")
        val body = h.standIn.waterfallRequests().single()
        assertTrue(body, body.contains("gold"))
        ad.show(h.activity)
        h.recorder.await("dismissed")
        ad.destroy()
        ad.load(null)
        h.recorder.await("loadFailed:3")
        // The reward is reported between impression and dismissed.
        assertEquals(listOf("prebid", "loaded", "showed", "impression", "reward", "dismissed", "loadFailed:3"), h.recorder.events.drop(2))
    }

    @Test
    fun bannerIsPlacedShownAtTopOrBottomHiddenAndDestroyed() {
        val h = start()
        val content = h.activity.findViewById<ViewGroup>(android.R.id.content)!!
        val before = content.childCount
        val banner = Banner()
        // The banner view is added to the activity's content right away and stays hidden until a
        // load fills it.
        banner.create(h.activity, "ban", 0, Banner.POSITION_BOTTOM, false, false, h.recorder)
        idle()
        val view = content.getChildAt(before)
        fun gravity() = (view.layoutParams as FrameLayout.LayoutParams).gravity
        assertEquals(View.GONE, view.visibility)
        banner.load(null)
        h.recorder.await("loaded")
        // The main looper's clock is moved on 100 ms before the visibility check, so delayed tasks
        // due within that time run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        assertEquals(View.VISIBLE, view.visibility)
        assertEquals(Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM, gravity())
        // Size argument 0 yields a 320x50 banner_size in the waterfall request.
        assertTrue(h.standIn.waterfallRequests().single().contains("\"banner_size\":{\"width\":320,\"height\":50}"))
        banner.show(Banner.POSITION_TOP)
        idle()
        assertEquals(Gravity.CENTER_HORIZONTAL or Gravity.TOP, gravity())
        // Hiding and then loading again must keep the view GONE: a reload does not make a hidden
        // banner visible.
        banner.hide()
        banner.load(null)
        // The counts include the first pair, so this waits for the second prebid and loaded.
        h.recorder.await("prebid", "loaded", "prebid", "loaded")
        idle()
        assertEquals(View.GONE, view.visibility)
        banner.destroy()
        idle()
        // destroy removes the view that create added, which restores the child count.
        assertEquals(before, content.childCount)
        // impression and networkImpression follow only the first load, when the banner was
        // visible; the reload while hidden adds neither.
        assertEquals(listOf("prebid", "loaded", "impression", "networkImpression", "prebid", "loaded"), h.recorder.events.drop(2))
    }

    @Test
    fun dtoCodes() {
        assertEquals(listOf(0, 1, 2), listOf(InitResult.Success("s"), InitResult.Error.RequestFailed, InitResult.Error.ReInit)
            .map { it.toInitResultDto().result })
        assertEquals(listOf(1, 2, 3), listOf(LoadError.RequestFailed(HttpError.SocketTimeout), LoadError.NoFill, LoadError.AlreadyUsed)
            .map { it.toErrorDto().type })
        assertEquals(listOf(0, 1, 2, 3, 4), listOf(ShowError.NotRequested, ShowError.NoLongerAvailable, ShowError.Loading,
            ShowError.ShowFailed(5, "x"), ShowError.AlreadyUsed).map { it.toDto().typeId })
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), listOf(InstanceError.LoadFailed(1, "n", "r"), InstanceError.InitTimeout,
            InstanceError.Timeout, InstanceError.InitializationFailed, InstanceError.InvalidClassname,
            InstanceError.InvalidConfiguration("k"), InstanceError.ReinitializationUnsupported, InstanceError.UnsupportedType,
            InstanceError.Skipped("s"), InstanceError.Unexpected).map { it.toInstanceErrorDto().type })
        val failure = PrebidResult.FailureResult("b", null, Duration.ZERO, null, InstanceError.Timeout).toPrebidResultDto()
        // A prebid success gives status 0; a failure gives -1, with the Timeout error's type 2.
        assertEquals(listOf(0, -1, 2), listOf(PrebidResult.SuccessResult("b", "i", Duration.ZERO, null, 1f).toPrebidResultDto().status,
            failure.status, failure.errorDto!!.type))
        val network = NetworkInitResult.Failure("n", InstanceError.InvalidClassname).toNetworkInitResultDto()
        assertEquals(listOf(false, 4), listOf(network.success, network.error!!.type))
    }
}

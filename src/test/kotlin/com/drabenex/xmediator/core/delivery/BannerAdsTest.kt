/*
 * Drives a phone Banner filled by Unity through Robolectric's clock to check visible-time
 * impressions, auto refresh and the timing of no-fill retries. shownBanner sets the banner's view
 * as the activity's content, attaches AdEvents as its listener and starts the load.
 */
package com.drabenex.xmediator.core.delivery

import android.view.View
import android.view.ViewGroup
import com.drabenex.xmediator.core.domain.banner.Banner
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.unity3d.services.banners.BannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerAdsTest {

    private fun shownBanner(placementId: String): Pair<Banner, AdEvents> {
        val activity = startActivity()
        val banner = Banner.internalCreate(activity, placementId, BannerSize.Phone, false, false, initV1(activity))
        activity.setContentView(banner.view)
        return banner to AdEvents().also { banner.listener = it; banner.load() }
    }

    /** Lets requests that a timer may have started come back before counting. */
    private fun settle() = repeat(30) { idleFor(0); Thread.sleep(10) }

    @Test
    fun `banner fills its view, counts the impression after its timeout while visible, then refreshes`() {
        val (banner, events) = shownBanner("banner")
        events.await("loaded Unity")
        // The Unity BannerView sits two levels inside banner.view.
        assertTrue(((banner.view as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) is BannerView)
        // 900 ms visible, then 2000 ms invisible, with no impression yet: hidden time does not
        // count.
        idleFor(900)
        banner.view.visibility = View.INVISIBLE
        idleFor(2000)
        assertEquals(listOf("loaded Unity"), events.all)
        banner.view.visibility = View.VISIBLE
        // 200 more visible ms bring the total to 1100, and the impression arrives.
        idleFor(200)
        assertEquals(listOf("loaded Unity", "impression"), events.all)
        // auto_refresh is 5000 ms of visible time, 1100 of which have passed.
        idleFor(3800)
        settle()
        assertEquals(2, events.all.size)
        idleFor(200)
        // The last 200 ms bring visible time to 5100 ms, past 5000, so the refresh's load arrives.
        await { events.all.takeIf { it.size == 3 } }
        assertEquals(listOf("loaded Unity", "impression", "loaded Unity"), events.all)
        banner.destroy()
    }

    @Test
    fun `a banner that does not fill retries with exponential backoff`() {
        val (banner, events) = shownBanner("nofill-banner")
        fun failures() = events.all.count { it == "failedToLoad NoFill" }
        await { failures().takeIf { it == 1 } }
        // retry_load: 1000 ms, doubled each time up to 3000 ms.
        for ((wait, expected) in listOf(900L to 1, 200L to 2, 1800L to 2, 300L to 3, 2800L to 3, 300L to 4)) {
            idleFor(wait)
            settle()
            await { failures().takeIf { it == expected } }
        }
        banner.destroy()
    }
}

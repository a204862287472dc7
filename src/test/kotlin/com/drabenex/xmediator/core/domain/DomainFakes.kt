/*
 * Minimal implementations shared by the domain unit tests. They include a fixed device, empty
 * consent and app details, a session with id s and a StatsRepository that stores nothing. There is
 * also a notifier whose repository succeeds on every event and a MediationNetwork whose init can
 * be held open or made to throw. A ResolveWaterfallInterface returns whatever the test scripts,
 * and a listener records events as strings. Dispatchers are Unconfined wherever possible, so
 * coroutine work starts on the calling thread and tests can assert right after a call.
 */
package com.drabenex.xmediator.core.domain

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerListener
import com.drabenex.xmediator.core.domain.consent.*
import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.errors.*
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.initialization.entities.*
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.stats.*
import com.drabenex.xmediator.core.domain.tracking.*
import com.drabenex.xmediator.core.domain.userproperties.*
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfallInterface
import com.drabenex.xmediator.core.domain.waterfall.entities.request.*
import com.drabenex.xmediator.core.domain.waterfall.entities.result.*
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers

/**
 * With all three dispatchers Unconfined, work starts inline in the caller and needs no looper or
 * thread pool to drive it.
 */
internal val unconfined = CoroutineDispatchers(Dispatchers.Unconfined, Dispatchers.Unconfined, Dispatchers.Unconfined)
internal val noConsent = object : CMPEnrichedConsentRepository { override fun get() = CMPEnrichedConsent() }
internal val device = object : DeviceProvider { override suspend fun get() = Device("x", "15", "m", emptyMap()) }
internal val appDetails = AppDetails("key", "android", "1", "b", "1", null)

/**
 * The session id is always s and there are no partners. save discards the response.
 */
internal object FakeSession : SessionParamsRepository {
    override val partners: List<Partner> = emptyList()
    override fun getSessionId() = "s"
    override fun getInitParams(): InitResponse = TODO()
    override fun save(initResponse: InitResponse) = Unit
}

/**
 * Accepts every stat and reports none: ad stats are empty and no networks are listed.
 */
internal class FakeStats : StatsRepository {
    override fun initialize(context: Context) = Unit
    override suspend fun start() = Unit
    override fun addInitializedNetwork(network: String, rtt: Long) = Unit
    override fun incrementRequestCount(placementId: String) = Unit
    override fun addRequestRoundTripLatency(latency: Long) = Unit
    override suspend fun addWaterfallResult(statsWaterfallResult: StatsWaterfallResult) = Unit
    override suspend fun getAdStats(placementId: String): Map<String, Any> = emptyMap()
    override fun getInitializedNetworks(): List<String> = emptyList()
    override fun getNetworks(): Map<String, Long> = emptyMap()
}

/**
 * The repository answers success for every event without sending anything, and the Unconfined
 * dispatcher runs the send inline.
 */
internal fun notifier() = NotifierService(
    NotificationPayloadFactory("p", AdType.INTERSTITIAL, appDetails, UserPropertiesService(), FakeSession, device),
    object : NotifierRepository { override suspend fun notify(event: Event, payload: NotificationPayload) = success(Unit) },
    uuid = "u", dispatcher = Dispatchers.Unconfined,
)

internal val notifierProvider get() = AdNotifierProvider(notifier())

/** A network whose init is counted and held until [gate] opens; it has no adapters. */
internal class FakeNetwork : MediationNetwork {
    // isInitialized reports this flag, which only a completed initialize sets.
    @Volatile var initialized = false
    // Counted on entry, before gate, so a call still waiting is already counted.
    @Volatile var inits = 0
    // Already completed by default, so initialize returns at once. A test can assign an
    // uncompleted deferred to hold init open until it completes that deferred.
    var gate = CompletableDeferred(Unit)
    // If set, this is thrown after gate opens, so initialized stays false.
    var failure: Exception? = null
    override suspend fun isInitialized(params: Map<String, Any?>?, applicationContext: Context) = success(initialized)
    override suspend fun initialize(params: Map<String, Any?>, applicationContext: Context, activityWeakReference: WeakReference<Activity>): Either<AdapterLoadError, Unit> {
        inits++
        gate.await()
        failure?.let { throw it }
        initialized = true
        return success(Unit)
    }
    override suspend fun createInterstitialAdapter(params: Map<String, Any?>, application: Application, activityWeakReference: WeakReference<Activity>) = TODO()
    override suspend fun createRewardedAdapter(params: Map<String, Any?>, application: Application, activityWeakReference: WeakReference<Activity>) = TODO()
}

internal typealias Resolved = Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>

/**
 * Each invoke adds one to calls and returns whatever next gives, so a test can script every
 * resolution, for example always a Failure.
 */
internal class FakeResolve(val next: suspend () -> Resolved) : ResolveWaterfallInterface {
    var calls = 0
    override suspend fun invoke(bidResults: BidResult, customProperties: CustomProperties) = calls++.let { next() }
}

/**
 * A Success wrapping an empty WaterfallResult with id w and the given adapter, which may be null.
 */
internal fun resolved(adapter: Loadable?) = success(
    ResolveWaterfallResult.Success(WaterfallResult("w", emptyList(), "l", emptyMap(), emptyMap(), CustomProperties(), null), adapter, Extras(30000)),
)

/** Records load and show callbacks by their error names. */
internal class Rec : BannerListener {
    val events = mutableListOf<String>()
    override fun onLoaded(loadResult: WaterfallResult) { events += "loaded" }
    // Errors are recorded through toString, for example AlreadyUsed, which BannerTest matches.
    override fun onFailedToLoad(loadError: LoadError, loadResult: WaterfallResult?) { events += "$loadError" }
    override fun onShowed() = Unit
    override fun onFailedToShow(showError: ShowError) { events += "$showError" }
    override fun onImpression(loadResult: WaterfallResult) = Unit
    override fun onClicked() = Unit
    override fun onDismissed() { events += "dismissed" }
}

/*
 * Drives one banner ad through repeated load cycles, with a state machine deciding whether each
 * Load, Fill, NoFill, RequestFailed or Destroy action is accepted in the current state. A load
 * launches a coroutine on the main scope that gets bids on the io dispatcher, resolves the
 * waterfall and passes the result to the fill, no-fill or failure handler. On fill, the adapter is
 * inflated into the view, a show listener is attached and an impression is reported after a delay.
 * Autorefresh and optional retry timers start later loads. Pause and resume are forwarded to the
 * timers, and destroy cancels the scope and timers and releases the adapter.
 */
package com.drabenex.xmediator.core.domain.banner

import android.app.Activity
import android.view.View

import com.drabenex.xmediator.core.delivery.XMediatorSdk
import com.drabenex.xmediator.core.delivery.XMediatorSdkInstance
import com.drabenex.xmediator.core.di.DIComponentV2
import com.drabenex.xmediator.core.domain.StateMachine
import com.drabenex.xmediator.core.domain.banner.states.BannerAction
import com.drabenex.xmediator.core.domain.banner.states.BannerStateMachine
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.errors.LoadError
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.prebid.entities.toPrebiddingResult
import com.drabenex.xmediator.core.domain.tracking.AdNotifier
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.userproperties.CustomProperties
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfallInterface
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.GetBidsDefault
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.impressionTimeout
import com.drabenex.xmediator.core.utils.networkName
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Level

import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Without a retry configuration, autoRefreshTime keeps its default of 30000 for every refresh.
 * With one, each fill overwrites it with the value in the response.
 */
class Banner internal constructor(
    val placementId: String,
    internal val uuid: String,
    private val embeddableInflater: EmbeddableInflater,
    private val resolveWaterfall: ResolveWaterfallInterface,
    private val autorefreshTimer: Timer,
    private var autoRefreshTime: Long = 30000,
    private val bannerLifecycleHandler: BannerLifecycleHandler?,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val getBidsDefault: GetBidsDefault,
    private val retryLoad: RetryLoad?,
    private val adNotifierProvider: AdNotifierProvider,
    private val bannerNativeImpressionEnabled: Boolean = XMediatorToggles.bannerNativeImpressionEnabled,
    private val adTypeLogger: AdTypeLogger,
) {

    /**
     * The callback passed here reports LoadError.AlreadyUsed to the listener when the machine
     * invokes it.
     */
    private val stateMachine: BannerStateMachine = BannerStateMachine(
        onLoadErrorAlreadyUsed = ::notifyLoadErrorAlreadyUsed,
    )

    /**
     * SupervisorJob keeps a failing child from cancelling its siblings, and the main dispatcher
     * runs listener callbacks and view work on the main thread; destroy cancels this scope.
     */
    private val coroutineScope: CoroutineScope =
            CoroutineScope(SupervisorJob() + coroutineDispatchers.main)
    /**
     * Every accepted load cancels this job before launching a new one, so only the latest cycle
     * can deliver a result.
     */
    private var waterfallJob: Job? = null
    /**
     * This is replaced on every fill and is used for that ad's load, show, impression and click
     * tracking.
     */
    private var adNotifier: AdNotifier? = null
    private var impressionTimer: Timer? = null

    private var retryTimer: Timer? = null
    private var customProperties: CustomProperties = CustomProperties()
    /**
     * Null means the next retry waits retryLoad.initialDelay. Loads that are not retries reset it
     * to null, so the backoff starts again after a user load or an autorefresh.
     */
    private var nextRetryDelay: Int? = null
    var listener: BannerListener? = null

    /**
     * Throws IllegalStateException when the inflater has no view. The fill and autorefresh paths
     * also read this property.
     */
    val view: View
        get() = checkNotNull(embeddableInflater.view) {
            "Failed to get Banner view. Banner is already destroyed."
        }

    internal val currentState: StateMachine.BaseState<BannerAction>
        get() = stateMachine.state

    internal var adapter: BannerAdapter? = null
        private set

    /**
     * This nullable form lets internal callers check for the view without the exception thrown by
     * view.
     */
    internal val viewInternal: ViewVisibilityFrameLayout?
        get() = embeddableInflater.view

    /**
     * The impression timer exists only when the toggle is on; otherwise onWaterfallFill uses a
     * plain 50 delay coroutine.
     */
    private fun createImpressionTimer() {
        if (bannerNativeImpressionEnabled) {
            impressionTimer = Timer(SupervisorJob() + coroutineScope.coroutineContext, 50, "Impression", adTypeLogger)
        }
    }

    init {
        createImpressionTimer()
        // A retry timer is created only when retryLoad is set, so a null retryTimer means failed
        // loads are never retried.
        retryLoad?.let {
            retryTimer = Timer(SupervisorJob() + coroutineScope.coroutineContext, taskName = "Retry", adTypeLogger = adTypeLogger)
        }

        log { "Banner created for waterfall: $placementId , lifecycleAware=${bannerLifecycleHandler != null})" }
        // The lifecycle handler is initialized inside the main scope, so it does not run inside
        // the constructor.
        coroutineScope.launch {
            bannerLifecycleHandler?.initialize(this@Banner)
        }
    }

    /**
     * The no-argument form loads with empty custom properties.
     */
    fun load() {
        load(CustomProperties())
    }

    fun load(customProperties: CustomProperties = CustomProperties()) {
        internalLoad(duringRetry = false, customProperties)
    }

    /**
     * duringRetry is true only when called from the retry timer, which keeps nextRetryDelay so the
     * backoff keeps growing.
     */
    private fun internalLoad(duringRetry: Boolean, customProperties: CustomProperties) {
        log { "Called Banner#load()" }

        // Apply the transition, or report it when the current state doesn't accept the action
        val machine = stateMachine.stateMachine
        // transition returns null when the current state does not accept Load, and the else branch
        // reports that.
        val newState = machine.state.transition(BannerAction.Load)
        if (newState != null) {
            machine.state = newState
            // Cancelling the old job and both pending timers first stops an earlier cycle or timer
            // from starting a second load alongside this one.
            waterfallJob?.cancel()
            autorefreshTimer.cancel()
            retryTimer?.cancel()
            if (!duringRetry) {
                nextRetryDelay = null
            }
            this.customProperties = customProperties
            // Bidding runs on the io dispatcher. Waterfall resolution and result handling then
            // resume on the main dispatcher.
            waterfallJob = coroutineScope.launch {
                val bidResult = withContext(coroutineDispatchers.io) {
                    log { "Called Banner#bidding" }
                    getBidsDefault()
                }
                // The listener hears the prebidding outcome before the waterfall is resolved.
                listener?.onPrebiddingFinished(bidResult.toPrebiddingResult())
                val resolveResult = resolveWaterfall(bidResult, customProperties)
                onWaterfallResult(resolveResult)
                // without a retry configuration, autorefresh is scheduled after every load
                if (retryLoad == null) {
                    scheduleAutorefresh(autoRefreshTime)
                }
            }
        } else {
            machine.onInvalidTransition(machine.state, BannerAction.Load)
        }
    }

    /**
     * A success with an adapter is a fill, a success without an adapter is a no fill, and an error
     * is a request failure. Only the last two schedule a retry.
     */
    private fun onWaterfallResult(
        resolveWaterfallResult: Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>,
    ) {
        if (resolveWaterfallResult is Either.Success && resolveWaterfallResult.value.adapter != null) {
            onWaterfallFill(resolveWaterfallResult.value)
            // With a retry configuration, the auto refresh time is taken from the response
            retryLoad?.let {
                // The next onAutoRefresh and any reschedule it makes both use the interval from
                // the response.
                autoRefreshTime = resolveWaterfallResult.value.extras.autoRefresh
                scheduleAutorefresh(autoRefreshTime)
            }
        } else if (resolveWaterfallResult is Either.Success && resolveWaterfallResult.value.adapter == null) {
            onWaterfallNoFill(resolveWaterfallResult)
            scheduleRetry()
        } else if (resolveWaterfallResult is Either.Error) {
            onWaterfallRequestFailed(resolveWaterfallResult)
            scheduleRetry()
        }
    }

    /**
     * For example, with initialDelay 1000, multiplier 2 and maxDelay 5000, retries wait 1000,
     * 2000, 4000, then min(8000, 5000) = 5000, and then stay at 5000. The next delay is stored
     * when the timer fires, just before the load runs.
     */
    private fun scheduleRetry() {
        retryLoad?.let {
            val initialDelay = nextRetryDelay ?: it.initialDelay
            retryTimer?.schedule(initialDelay.toLong()) {
                nextRetryDelay = min(
                    (initialDelay * it.multiplier).toInt(),
                    it.maxDelay
                )
                internalLoad(duringRetry = true, customProperties)
            }
        }
    }

    /**
     * This runs only after onWaterfallResult has checked that the adapter is non-null.
     */
    private fun onWaterfallFill(
        resolveWaterfallResultSuccess: ResolveWaterfallResult.Success
    ) {
        log(
            logLevel = Level.INFO,
            message = {
                "Banner Loaded - Network: ${resolveWaterfallResultSuccess.networkName}"
            }
        )

        val machine = stateMachine.stateMachine
        val newState = machine.state.transition(BannerAction.Fill)
        if (newState != null) {
            machine.state = newState
            adNotifier = adNotifierProvider.get(resolveWaterfallResultSuccess.waterfallResult)
            adNotifier?.onLoad()
            // Detaching the previous adapter's listener stops events from the replaced ad from
            // reaching this banner's listener.
            adapter?.showListener = null
            // The cast throws ClassCastException if the waterfall returned an adapter that is not
            // a BannerAdapter.
            adapter = resolveWaterfallResultSuccess.adapter as BannerAdapter
            if (!view.isShown) log { "Banner loaded but view is not shown." }
            // The ad is placed in the view before onLoaded, so the listener can rely on it being
            // shown there.
            embeddableInflater.inflate(embeddable = adapter!!)

            listener?.onLoaded(resolveWaterfallResultSuccess.waterfallResult)
            adapter?.showListener = BannerAdapterListener(resolveWaterfallResultSuccess.waterfallResult)

            // After impressionTimeout the impression is tracked and reported. For adapters that
            // are not networkImpressionAware, this code also calls onNetworkImpression on the
            // attached show listener, which forwards it to listener.onNetworkImpression.
            impressionTimer?.schedule(resolveWaterfallResultSuccess.impressionTimeout) {
                log(
                    logLevel = Level.DEBUG,
                    message = { "Calling bannerListener#onImpression" }
                )
                adNotifier?.onShow()
                adNotifier?.notifyImpression()
                listener?.onImpression(resolveWaterfallResultSuccess.waterfallResult)
                adapter?.takeIf { it.networkImpressionAware.not() }?.showListener?.onNetworkImpression()
            }

            // With the toggle off, the same impression sequence runs after a fixed 50 delay in the
            // main scope.
            if (impressionTimer == null) {
                coroutineScope.launch {
                    delay(50)
                    adNotifier?.onShow()
                    adNotifier?.notifyImpression()
                    listener?.onImpression(resolveWaterfallResultSuccess.waterfallResult)
                    adapter?.takeIf { it.networkImpressionAware.not() }?.showListener?.onNetworkImpression()
                }
            }
        } else {
            machine.onInvalidTransition(machine.state, BannerAction.Fill)
        }
    }

    private fun onWaterfallNoFill(
        resolveWaterfallResult: Either.Success<ResolveWaterfallResult.Success>,
    ) {
        log(
            logLevel = Level.INFO,
            message = { "Banner No Fill" }
        )

        // A no fill still passes the waterfall result so the listener can inspect it.
        val machine = stateMachine.stateMachine
        val newState = machine.state.transition(BannerAction.NoFill)
        if (newState != null) {
            machine.state = newState
            listener?.onFailedToLoad(LoadError.NoFill, resolveWaterfallResult.value.waterfallResult)
        } else {
            machine.onInvalidTransition(machine.state, BannerAction.NoFill)
        }
    }

    private fun onWaterfallRequestFailed(
        resolveWaterfallResult: Either.Error<ResolveWaterfallResult.Failure>,
    ) {
        log(
            logLevel = Level.INFO,
            message = { "Banner Request Failed - Http error: ${resolveWaterfallResult.error.httpError.message}" }
        )

        val machine = stateMachine.stateMachine
        val newState = machine.state.transition(BannerAction.RequestFailed)
        if (newState != null) {
            machine.state = newState
            // A request failure has no waterfall result, so loadResult is null and the HTTP error
            // travels in the LoadError.
            listener?.onFailedToLoad(
                LoadError.RequestFailed(httpError = resolveWaterfallResult.error.httpError),
                loadResult = null
            )
        } else {
            machine.onInvalidTransition(machine.state, BannerAction.RequestFailed)
        }
    }

    /**
     * The callback passes the same interval on, so repeated reschedules keep one period until a
     * fill replaces autoRefreshTime.
     */
    private fun scheduleAutorefresh(autoRefreshTime: Long) {
        autorefreshTimer.schedule(autoRefreshTime) {
            onAutoRefresh(autoRefreshTime)
        }
    }

    private fun onAutoRefresh(autoRefreshTime: Long) {
        // Without a lifecycle handler, a hidden view delays the refresh by another full interval
        // instead of loading. With a handler, the refresh loads whether or not the view is shown.
        if (bannerLifecycleHandler == null && !view.isShown) {
            log { "Autorefresh skipped because view is not shown" }
            scheduleAutorefresh(autoRefreshTime)
        } else {
            internalLoad(duringRetry = false, customProperties)
        }
    }

    /**
     * The Destroy transition is applied before cleanup, and cleanup runs only when the current
     * state accepts Destroy.
     */
    fun destroy() {
        log(
            logLevel = Level.DEBUG,
            message = { "Called Banner#destroy()" }
        )

        val machine = stateMachine.stateMachine
        val newState = machine.state.transition(BannerAction.Destroy)
        if (newState != null) {
            machine.state = newState
            // Cancelling the scope also stops an in-flight waterfall job and a pending fixed-delay
            // impression coroutine.
            coroutineScope.cancel()
            embeddableInflater.destroy()
            adapter?.destroy()
            adapter = null
            autorefreshTimer.cancel()
            retryTimer?.cancel()
        } else {
            machine.onInvalidTransition(machine.state, BannerAction.Destroy)
        }
    }

    /**
     * Only timers are paused here, so a waterfall job that is already running still finishes and
     * delivers its result.
     */
    internal fun pause() {
        log(
            logLevel = Level.DEBUG,
            message = { "Called Banner#pause()" }
        )
        autorefreshTimer.pause()
        impressionTimer?.pause()
        retryTimer?.pause()
    }

    internal fun resume() {
        log(
            logLevel = Level.DEBUG,
            message = { "Called Banner#resume()" }
        )
        autorefreshTimer.resume()
        impressionTimer?.resume()
        retryTimer?.resume()
    }

    private fun notifyLoadErrorAlreadyUsed() {
        log(
            logLevel = Level.ERROR,
            message = { "Cannot perform load. Banner already used." }
        )
        listener?.onFailedToLoad(LoadError.AlreadyUsed, loadResult = null)
    }

    /**
     * The default level is INFO, and the message is passed to the logger as a lambda.
     */
    private fun log(logLevel: Level = Level.INFO, message: () -> String) {
        adTypeLogger.log(logLevel, message)
    }

    companion object {
        /**
         * This form gets the DI component from the global XMediatorSdk instance.
         */
        @JvmStatic
        fun create(
            activity: Activity,
            placementId: String,
            bannerSize: BannerSize,
            test: Boolean = false,
            verbose: Boolean = false
        ): Banner = internalCreate(activity, placementId, bannerSize, test, verbose, XMediatorSdk.instance)

        @JvmStatic
        fun createV2(
            activity: Activity,
            placementId: String,
            bannerSize: BannerSize,
            test: Boolean = false,
            verbose: Boolean = false
        ): Banner {
            // createV2 throws IllegalStateException instead of building a banner when
            // DIComponentV2 has not been initialized.
            if (!DIComponentV2.isInitialized) {
                throw IllegalStateException("XMediator has not been initialized yet. Make sure to call XMediator.initialize()")
            }
            return DIComponentV2.createBanner(activity, placementId, bannerSize, test, verbose)
        }

        /**
         * The SDK instance is a parameter here, so callers can supply a different instance than
         * XMediatorSdk.instance.
         */
        internal fun internalCreate(
            activity: Activity,
            placementId: String,
            bannerSize: BannerSize,
            test: Boolean,
            verbose: Boolean,
            xMediatorSdk: XMediatorSdkInstance,
        ): Banner =
            xMediatorSdk
                .requireDIComponent()
                .createBanner(activity, placementId, bannerSize, test, verbose)
    }

    /**
     * As an inner class, this listener reads the banner's current listener and adNotifier when
     * each event arrives, while waterfallResult is fixed to the fill that created it.
     */
    private inner class BannerAdapterListener(val waterfallResult: WaterfallResult) : AdapterShowListener {
        override fun onShowed() {
            log(
                logLevel = Level.DEBUG,
                message = { "Received showListener#onShowed" }
            )
            listener?.onShowed()
        }

        /**
         * Show failures from the adapter are not reported to the banner listener.
         */
        override fun onFailedToShow(adapterShowError: AdapterShowError) = Unit

        override fun onClicked() {
            log(
                logLevel = Level.DEBUG,
                message = { "Received showListener#onClicked" }
            )
            // The click is tracked before the listener is told about it.
            adNotifier?.notifyClick()
            listener?.onClicked()
        }

        override fun onDismissed() {
            log(
                logLevel = Level.DEBUG,
                message = { "Received showListener#onDismissed" }
            )
            listener?.onDismissed()
        }

        override fun onNetworkImpression() {
            log(
                logLevel = Level.DEBUG,
                message = { "Received showListener#onNetworkImpression" }
            )
            listener?.onNetworkImpression(waterfallResult)
        }
    }
}

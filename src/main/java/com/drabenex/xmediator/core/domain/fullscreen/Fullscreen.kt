/*
 * Runs one interstitial or rewarded ad through load and show. An accepted load releases any
 * previous adapter and fetches bids on the io dispatcher. It then resolves the waterfall and
 * routes the result to fill, no fill or request failure. A fill stores the adapter, its waterfall
 * result and a tracking notifier, which show then uses, attaching an inner listener that turns
 * network events into state actions and public callbacks. Every entry point and network callback
 * goes through the state machine first, and refused actions are reported by onInvalidTransition.
 */
package com.drabenex.xmediator.core.domain.fullscreen

import android.app.Activity
import com.drabenex.xmediator.core.domain.StateMachine
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.errors.LoadError
import com.drabenex.xmediator.core.domain.core.errors.ShowError
import com.drabenex.xmediator.core.domain.core.listeners.LoadListener
import com.drabenex.xmediator.core.domain.core.listeners.RewardListener
import com.drabenex.xmediator.core.domain.core.listeners.ShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.prebid.entities.toPrebiddingResult
import com.drabenex.xmediator.core.domain.rewarded.AdapterRewardListener
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.tracking.AdNotifier
import com.drabenex.xmediator.core.domain.tracking.AdNotifierProvider
import com.drabenex.xmediator.core.domain.userproperties.CustomProperties
import com.drabenex.xmediator.core.domain.waterfall.actions.ResolveWaterfallInterface
import com.drabenex.xmediator.core.domain.waterfall.actions.prebid.GetBids
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.networkName
import com.drabenex.xmediator.core.utils.logging.AdTypeLogger
import com.drabenex.xmediator.core.utils.logging.Level
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The engine of an interstitial or rewarded ad: bids, resolves the waterfall, holds the filled
 * adapter and shows it, reporting to the listeners and the tracking notifier. Listener callbacks of
 * a load run on the main dispatcher; show callbacks on the thread the network reports them.
 */
class Fullscreen internal constructor(
    internal val uuid: String,
    val placementId: String,
    private val adType: AdType,
    private val resolveWaterfall: ResolveWaterfallInterface,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val getBidsDefault: GetBids,
    private val logger: AdTypeLogger,
    private val notifierProvider: AdNotifierProvider,
    relaxedStateMachine: Boolean = XMediatorToggles.fullscreenRelaxedStateMachineEnabled,
) {
    /**
     * The listeners are read when each event fires, so replacing one mid-load affects only the
     * events that follow.
     */
    var loadListener: LoadListener? = null
    var showListener: ShowListener? = null
    var rewardListener: RewardListener? = null

    /**
     * Refusals are routed to onInvalidTransition, which turns refused loads and shows into
     * listener errors.
     */
    private val states = FullscreenStateMachine(relaxedStateMachine, ::onInvalidTransition)
    private val stateMachine = states.stateMachine
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Once destroy cancels the
     * scope, no further load can launch in it.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + coroutineDispatchers.main)

    /**
     * isReady and show read it on the caller's thread while load, fill and destroy write it.
     * Volatile makes the latest write visible.
     */
    @Volatile
    private var adapter: InterstitialAdapter? = null
    /**
     * Null until the first fill. Tracking calls use safe calls, so they are skipped before that.
     */
    private var adNotifier: AdNotifier? = null
    /**
     * Set together with the adapter on fill; show reads it to build the adapter listener.
     */
    private var waterfallResult: WaterfallResult? = null

    init {
        log { "${adType.longName} created for placement: $placementId" }
    }

    /**
     * Both checks are needed. For example, a Loaded ad whose adapter no longer reports ready
     * returns false.
     */
    fun isReady(): Boolean = stateMachine.state == states.loaded && adapter?.isReady() == true

    fun load(customProperties: CustomProperties = CustomProperties()) {
        log { "Called ${adType.longName}#load()" }
        // A refused load stops here, and onInvalidTransition has already reported it, for example
        // as AlreadyUsed after a show.
        if (!stateMachine.perform(FullscreenAction.Load)) return
        // A new load drops the ad of the previous one, so the network can load it again.
        releaseAdapter()
        // The coroutine is a child of this ad's scope, so destroy cancels it before bids or the
        // waterfall can deliver a result.
        coroutineScope.launch {
            // Only bidding runs on the io dispatcher; the waterfall runs on its own dispatchers.
            val bidResult = withContext(coroutineDispatchers.io) { getBidsDefault() }
            // Bids are reported before the waterfall resolves, even when the load later fails.
            loadListener?.onPrebiddingFinished(bidResult.toPrebiddingResult())
            onWaterfallResult(resolveWaterfall(bidResult, customProperties))
        }
    }

    private fun onWaterfallResult(result: Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success>) {
        // The cases are checked in order. A success with an adapter fills, a success without one
        // is no fill, and an error is a request failure.
        when {
            result is Either.Success && result.value.adapter != null -> onFill(result.value)
            result is Either.Success -> {
                log { "${adType.longName} No Fill" }
                // An accepted NoFill sends Loading back to Idle, so the ad can be loaded again; a
                // refused one is only logged.
                if (stateMachine.perform(FullscreenAction.NoFill)) {
                    loadListener?.onFailedToLoad(LoadError.NoFill, result.value.waterfallResult)
                }
            }
            result is Either.Error -> {
                log { "${adType.longName} Request Failed - Http error: ${result.error.httpError.message}" }
                if (stateMachine.perform(FullscreenAction.RequestFailed)) {
                    // Request failures also return Loading to Idle. No waterfall was resolved, so
                    // the result is null.
                    loadListener?.onFailedToLoad(LoadError.RequestFailed(result.error.httpError), null)
                }
            }
        }
    }

    private fun onFill(success: ResolveWaterfallResult.Success) {
        log { "${adType.longName} Loaded - Network: ${success.networkName}" }
        // Fill is accepted only from Loading, and nothing is stored before that, so a refused fill
        // leaves no adapter behind.
        if (!stateMachine.perform(FullscreenAction.Fill)) return
        // The cast throws ClassCastException if the waterfall returns an adapter of another type.
        adapter = success.adapter as InterstitialAdapter
        waterfallResult = success.waterfallResult
        // A new notifier for each fill, tied to this waterfall result, records the load at once,
        // before the app's listener hears it.
        adNotifier = notifierProvider.get(success.waterfallResult).also { it.onLoad() }
        loadListener?.onLoaded(success.waterfallResult)
    }

    fun show(activity: Activity) {
        log { "Called ${adType.longName}#show()" }
        // Read once, so the readiness check and the show use the same adapter even if the field
        // changes meanwhile.
        val currentAdapter = adapter
        // Covers a Loaded ad whose network no longer holds it: Unavailable moves it to Idle, and
        // the error goes to tracking and to the app so it can load again. In any other state this
        // check is skipped and the state machine decides.
        if (stateMachine.state == states.loaded && currentAdapter?.isReady() != true) {
            stateMachine.perform(FullscreenAction.Unavailable)
            notifyShowError(ShowError.NoLongerAvailable)
            return
        }
        // Refused shows are reported by onInvalidTransition, for example as ShowError.Loading
        // while a load is in flight.
        if (!stateMachine.perform(FullscreenAction.Show)) return
        // Only the loaded state accepts Show, and a fill sets both the adapter and its result.
        val loadResult = waterfallResult!!
        // A fresh listener for each show captures this load's result for onImpression.
        currentAdapter!!.showListener = AdapterListener(loadResult)
        // Only rewarded ads listen for rewards: some networks serve both types with one adapter class.
        (currentAdapter as? RewardedAdapter)?.takeIf { adType == AdType.REWARDED }?.rewardListener = AdapterRewardListener {
            log(Level.DEBUG) { "Received rewardListener#onEarnReward" }
            // Tracking hears the reward before the app's listener.
            adNotifier?.notifyEarnedReward()
            rewardListener?.onEarnedReward()
        }
        // The state is already Showing when the network is asked, so a second show meanwhile is
        // refused as AlreadyUsed.
        currentAdapter.show(activity)
    }

    fun destroy() {
        log(Level.DEBUG) { "Called ${adType.longName}#destroy()" }
        // A repeated destroy is refused by Destroyed and only logged.
        if (!stateMachine.perform(FullscreenAction.Destroy)) return
        // The scope is cancelled first, so a running load cannot fill after the destroy.
        coroutineScope.cancel()
        releaseAdapter()
    }

    private fun releaseAdapter() {
        // Listeners are cleared before destroy, so a network callback arriving late cannot reach
        // this ad.
        adapter?.let {
            it.showListener = null
            (it as? RewardedAdapter)?.rewardListener = null
            it.destroy()
        }
        // Cleared even when there was no adapter, so isReady and show see no ad.
        adapter = null
    }

    private fun notifyShowError(showError: ShowError) {
        log(Level.WARN) { "${adType.longName} failed to show: ${showError.message}" }
        // Tracking hears the error before the app. With no fill yet, the notifier is null and only
        // the listener is told.
        adNotifier?.notifyImpressionError(showError)
        showListener?.onFailedToShow(showError)
    }

    /**
     * A refused load or show is reported as the error its state stands for; anything else is logged.
     */
    private fun onInvalidTransition(state: StateMachine.BaseState<FullscreenAction>, action: FullscreenAction) {
        // Showing counts as used, so a load or show during a show is reported as already used.
        val used = state == states.showing || state == states.used || state == states.destroyed
        when (action) {
            // For example, a load while Loading only logs a warning, but a load after destroy
            // sends LoadError.AlreadyUsed.
            FullscreenAction.Load -> if (used) {
                log(Level.ERROR) { "Cannot perform load. ${adType.longName} already used." }
                loadListener?.onFailedToLoad(LoadError.AlreadyUsed, null)
            } else {
                log(Level.WARN) { "${adType.longName}#load() ignored: ad is ${state.toString().lowercase()}" }
            }
            FullscreenAction.Show -> {
                // Showing, Used and Destroyed give AlreadyUsed, Loading gives Loading, and Idle
                // gives NotRequested. Unlike notifyShowError, these refusals skip tracking.
                val showError = when {
                    used -> ShowError.AlreadyUsed
                    state == states.loading -> ShowError.Loading
                    else -> ShowError.NotRequested
                }
                log(Level.WARN) { "${adType.longName} failed to show: ${showError.message}" }
                showListener?.onFailedToShow(showError)
            }
            else -> log(Level.WARN) { "${adType.longName}: action $action is not allowed in state $state" }
        }
    }

    private fun log(level: Level = Level.INFO, message: () -> String) {
        logger.log(level, message)
    }

    /**
     * One instance per show, mapping the network's events to state actions and public callbacks.
     */
    private inner class AdapterListener(private val loadResult: WaterfallResult) : AdapterShowListener {
        override fun onShowed() {
            log(Level.DEBUG) { "Received showListener#onShowed" }
            // onShowed sends no state action, so the ad stays Showing until it is dismissed or
            // fails. Impression tracking and the public onImpression follow the show event.
            showListener?.onShowed()
            adNotifier?.onShow()
            adNotifier?.notifyImpression()
            showListener?.onImpression(loadResult)
        }

        override fun onFailedToShow(adapterShowError: AdapterShowError) {
            log(Level.DEBUG) { "Received showListener#onFailedToShow: $adapterShowError" }
            // A failure is accepted only while Showing, which then returns to Idle so the ad can
            // be loaded again.
            if (!stateMachine.perform(FullscreenAction.ShowFailed)) return
            // Other AdapterShowError kinds give a ShowFailed with a null code and name.
            val showFailed = (adapterShowError as? AdapterShowError.ShowFailed)
            notifyShowError(ShowError.ShowFailed(showFailed?.adapterCode, showFailed?.errorName))
        }

        override fun onClicked() {
            log(Level.DEBUG) { "Received showListener#onClicked" }
            // Clicks send no state action, so every click reported by the network is tracked and
            // forwarded.
            adNotifier?.notifyClick()
            showListener?.onClicked()
        }

        override fun onDismissed() {
            log(Level.DEBUG) { "Received showListener#onDismissed" }
            // A duplicate dismiss is refused, because the state has already left Showing, and it
            // is not forwarded.
            if (stateMachine.perform(FullscreenAction.Dismiss)) {
                showListener?.onDismissed()
            }
        }

        // The impression is reported when the network shows the ad, so the network's own one is
        // only logged.
        override fun onNetworkImpression() {
            log(Level.DEBUG) { "Received showListener#onNetworkImpression" }
        }
    }
}

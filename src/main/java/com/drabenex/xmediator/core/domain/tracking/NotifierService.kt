/*
 * Turns ad waterfall outcomes and show events (impression, impression error, click, earned reward)
 * into tracking notifications sent through a repository. Each public callback picks an Event and
 * hands notify a suspending builder that asks the payload factory for a NotificationPayload. Show
 * events also add ShowDetails with the time to show and, for errors, the ShowError. notify
 * launches one coroutine per event on the service's own scope, builds the payload there, applies
 * the tracking filter and logs the repository's success or error with the uuid.
 */
package com.drabenex.xmediator.core.domain.tracking

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.errors.ShowError
import com.drabenex.xmediator.core.domain.fullscreen.ShowDetails
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult
import com.drabenex.xmediator.core.infrastructure.dto.eventName
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class NotifierService(
    private val payloadFactory: NotificationPayloadFactory,
    private val notifierRepository: NotifierRepository,
    private val shouldTrack: Boolean = true,
    private val uuid: String,
    dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    private val scope = CoroutineScope(dispatcher)

    fun onWaterfallResult(waterfallResult: WaterfallResult) {
        // A successful waterfall is reported as MatchedRequest and any other as UnmatchedRequest;
        // only MatchedRequest can pass the filter when global tracking is off.
        val event = if (waterfallResult.isSuccessful) Event.MatchedRequest else Event.UnmatchedRequest
        notify(event) {
            payloadFactory.build(waterfallResult)
        }
    }

    fun onImpression(waterfallResult: WaterfallResult, timeToShow: Long) {
        notify(Event.Impression) {
            val showDetails = ShowDetails(timeToShow)
            payloadFactory.build(waterfallResult, showDetails)
        }
    }

    fun onImpressionError(waterfallResult: WaterfallResult, timeToShow: Long, showError: ShowError) {
        notify(Event.ImpressionError) {
            val showDetails = ShowDetails(timeToShow, showError)
            payloadFactory.build(waterfallResult, showDetails)
        }
    }

    fun onClick(waterfallResult: WaterfallResult, timeToShow: Long) {
        notify(Event.Click) {
            val showDetails = ShowDetails(timeToShow)
            payloadFactory.build(waterfallResult, showDetails)
        }
    }

    fun onEarnedReward(waterfallResult: WaterfallResult, timeToShow: Long) {
        notify(Event.EarnedReward) {
            val showDetails = ShowDetails(timeToShow)
            payloadFactory.build(waterfallResult, showDetails)
        }
    }

    /**
     * Returns at once with the launched Job; payload building, the repository call and logging all
     * run later on the dispatcher, so callers are not blocked.
     */
    private fun notify(event: Event, payloadProvider: suspend () -> NotificationPayload): Job {
        return scope.launch {
            val notificationPayload = payloadProvider.invoke()
            // The filter reads the waterfall result held in the built payload, not the one the
            // caller passed in.
            if (notificationPayload.waterfallResult.shouldTrack(event)) {
                when (val result = notifierRepository.notify(event, notificationPayload)) {
                    is Either.Error -> XMediatorLogger.error(Category.notifier) { "($uuid) Failed to notify ${event.eventName()} event. Message: ${result.error.message}" }
                    is Either.Success -> XMediatorLogger.info(Category.notifier) { "($uuid) Notified ${event.eventName()} event" }
                }
            } else {
                XMediatorLogger.info(Category.notifier) { "($uuid) ${event.eventName()} event not tracked because shouldTrack is disabled" }
            }
        }
    }

    // Without global tracking, only matched requests that carry notify params are sent.
    private fun WaterfallResult.shouldTrack(event: Event): Boolean {
        // With shouldTrack off, an Impression always yields false here, so it is logged as not
        // tracked and never reaches the repository.
        if (shouldTrack) return true
        return if (event == Event.MatchedRequest) successResultOrNull()?.information?.notifyParams != null else false
    }
}

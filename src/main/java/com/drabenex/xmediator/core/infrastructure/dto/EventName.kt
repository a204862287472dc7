/*
 * Maps each tracking Event to its snake_case name.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.tracking.Event

// The event's path segment in the tracking URL.
internal fun Event.eventName(): String = when (this) {
    // The when has no else branch, so adding an Event entry stops compilation until the entry gets
    // a name here.
    Event.MatchedRequest -> "matched_request"
    Event.UnmatchedRequest -> "unmatched_request"
    Event.Impression -> "impression"
    Event.ImpressionError -> "impression_error"
    Event.Click -> "click"
    Event.EarnedReward -> "earned_reward"
}

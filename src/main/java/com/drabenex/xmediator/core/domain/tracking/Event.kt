/*
 * Each value names one kind of tracking notification.
 */
package com.drabenex.xmediator.core.domain.tracking

/**
 * Tracking notifications sent to the backend.
 */
enum class Event {
    MatchedRequest,
    UnmatchedRequest,
    Impression,
    ImpressionError,
    Click,
    EarnedReward,
}

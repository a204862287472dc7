/*
 * In the database ANR is stored as 0 and CRASH as 1.
 */
package com.drabenex.xmediator.healthcheck.domain

/** Stored as the ordinal in Event.type, so new types go at the end. */
enum class EventType {
    ANR,
    CRASH
}

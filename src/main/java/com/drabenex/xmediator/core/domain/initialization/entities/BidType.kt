/*
 * parse ignores case, so "VIDEO", "video" and "Video" all give VIDEO, and "audio" gives null.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * Kind of creative a bid is for; parsed from its lower-case name, unknown values give null.
 */
enum class BidType {
    DISPLAY,
    VIDEO;

    companion object {
        fun parse(value: String): BidType? = entries.firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}

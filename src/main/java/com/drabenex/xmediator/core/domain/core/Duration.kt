/*
 * Wraps a millisecond count behind a private constructor, so values come only from
 * fromMilliseconds or ZERO, and equality compares the count.
 */
package com.drabenex.xmediator.core.domain.core

/**
 * A span of time, kept in milliseconds.
 */
data class Duration private constructor(private val milliseconds: Long) {

    fun inMilliseconds(): Long = milliseconds

    companion object {
        val ZERO = Duration(0)

        fun fromMilliseconds(milliseconds: Long): Duration = Duration(milliseconds)
    }
}

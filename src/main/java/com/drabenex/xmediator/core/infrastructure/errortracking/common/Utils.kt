/*
 * Joins stack frames into one line and ends each frame, including the last, with "|". An empty
 * array gives an empty string.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.common

private const val STACK_TRACE_LINE_SEPARATOR = "|"

internal fun Array<StackTraceElement>.toSingleLineString() = buildString {
    this@toSingleLineString.forEach { append(it.toString()); append(STACK_TRACE_LINE_SEPARATOR) }
}

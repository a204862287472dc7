/*
 * Holds a snapshot of a crash: its capture time, its message and a single-line stack trace. from()
 * stamps the current time, and toString() gives the text that SendCrash logs.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain

import com.drabenex.xmediator.core.infrastructure.errortracking.common.toSingleLineString
import java.util.Date

internal class CrashReport(
    val date: Date,
    val message: String?,
    val stacktrace: String?,
) {

    companion object {

        internal fun from(throwable: Throwable) = CrashReport(Date(), throwable.message, throwable.stackTrace.toSingleLineString())
    }

    override fun toString() = """Date: $date
            Message: $message
            Stacktrace: $stacktrace""".trimIndent()
}

/*
 * Converts a CrashReport to and from the JSON stored by FileCrashesRepository, writing the date as
 * epoch milliseconds.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure

import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashReport
import java.util.Date
import org.json.JSONObject

private const val JsonFieldDate = "date"
private const val JsonFieldMessage = "message"
private const val JsonFieldStacktrace = "stacktrace"

internal fun CrashReport.toJSONObject() = JSONObject().apply {
    put(JsonFieldDate, date.time)
    // putOpt skips null values, so a null message or stacktrace leaves its key out.
    putOpt(JsonFieldMessage, message)
    putOpt(JsonFieldStacktrace, stacktrace)
}

/**
 * optString returns an empty string for an absent key, so a null message comes back as "" and not
 * as null.
 */
internal fun JSONObject.toCrashReport() = CrashReport(
    date = Date(getLong(JsonFieldDate)),
    message = optString(JsonFieldMessage),
    stacktrace = optString(JsonFieldStacktrace)
)

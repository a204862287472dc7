/*
 * Converts waterfall instance results into Gson-serializable records and maps instance errors to
 * short tracking codes. The list extension keeps only attempted results. Each kept result copies
 * its information fields, turns latency into milliseconds and sets error only when the result is a
 * failure. trackableError gives one fixed code per error kind, except load failures, which use the
 * adapter code and error name when present and fall back to "network".
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.core.errors.InstanceError
import com.drabenex.xmediator.core.domain.core.errors.InstanceError.InitTimeout
import com.drabenex.xmediator.core.domain.core.errors.InstanceError.InitializationFailed
import com.drabenex.xmediator.core.domain.core.errors.InstanceError.InvalidClassname
import com.drabenex.xmediator.core.domain.core.errors.InstanceError.InvalidConfiguration
import com.drabenex.xmediator.core.domain.core.errors.InstanceError.LoadFailed
import com.drabenex.xmediator.core.domain.core.errors.InstanceError.ReinitializationUnsupported
import com.drabenex.xmediator.core.domain.core.errors.InstanceError.Skipped
import com.drabenex.xmediator.core.domain.core.errors.InstanceError.Timeout
import com.drabenex.xmediator.core.domain.core.errors.InstanceError.Unexpected
import com.drabenex.xmediator.core.domain.core.errors.InstanceError.UnsupportedType
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InstanceResult
import com.google.gson.annotations.SerializedName

data class InstanceResultDto(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("ecpm") val ecpm: Float,
    @SerializedName("latency") val latency: Long,
    @SerializedName("error") val error: String?,
    @SerializedName("notify_params") val notifyParams: Map<String, Any>?,
)

/**
 * Results that are not Attempted are dropped, so the output can be shorter than the input; an
 * empty list gives an empty list.
 */
fun List<InstanceResult>.toDto(): List<InstanceResultDto> = filterIsInstance<InstanceResult.Attempted>()
    .map { it.toDto() }

private fun InstanceResult.Attempted.toDto(): InstanceResultDto = InstanceResultDto(
    id = information.id,
    name = information.name,
    ecpm = information.ecpm,
    latency = latency.inMilliseconds(),
    error = if (this is InstanceResult.Failure) trackableError(this) else null,
    notifyParams = information.notifyParams,
)

private fun trackableError(failure: InstanceResult.Failure) = trackableError(failure.error)


/**
 * Internal so the prebid mapping can reuse the same codes; the when has no else branch, so a new
 * error kind will not compile until it gets a code here.
 */
internal fun trackableError(error: InstanceError): String = when (error) {
    is LoadFailed -> error.errorString() ?: "network"
    InitTimeout -> "init_timeout"
    Timeout -> "timeout"
    InitializationFailed -> "init"
    is InvalidConfiguration -> "config"
    InvalidClassname -> "classname"
    UnsupportedType -> "unsupported"
    is Skipped -> "skipped"
    ReinitializationUnsupported -> "reinit"
    Unexpected -> "unexpected"
}


/**
 * Example: adapterCode 3 with errorName "no_fill" gives "3_no_fill", code 3 alone gives "3", a
 * name alone is returned as is, and neither gives null, which the caller replaces with "network".
 */
private fun LoadFailed.errorString(): String? {
    return when {
        adapterCode != null && errorName != null -> "${adapterCode}_$errorName"
        adapterCode != null -> "$adapterCode"
        else -> errorName
    }
}

/*
 * Turns an InstanceError into a flat DTO holding a fixed type code, the message, and five
 * subtype-specific fields that are null unless the error is of the matching subtype.
 * NetworkInitResultDto and PrebidResultDto reuse toInstanceErrorDto, so their error codes share
 * this numbering.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.core.errors.InstanceError

class InstanceErrorDto(
    val type: Int,
    val message: String,
    val adapterErrorCode: Int?,
    val errorName: String?,
    val errorReason: String?,
    val invalidConfigurationKey: String?,
    val skippedReason: String?
)

/**
 * Example: a Skipped error gives type 8, its message and skippedReason, and leaves the four other
 * optional fields null.
 */
internal fun InstanceError.toInstanceErrorDto() = InstanceErrorDto(
    type = toErrorType(),
    message = message,
    adapterErrorCode = toAdapterCode(),
    errorName = toErrorName(),
    errorReason = toErrorReason(),
    invalidConfigurationKey = toInvalidConfigurationKey(),
    skippedReason = toSkippedReason()
)

/**
 * Each field is filled only for the error subtype that has it, and is null otherwise.
 */
private fun InstanceError.toAdapterCode(): Int? = if (this is InstanceError.LoadFailed) adapterCode else null
private fun InstanceError.toErrorName(): String? = if (this is InstanceError.LoadFailed) errorName else null
/**
 * LoadFailed's reason goes to errorReason while Skipped's reason goes to skippedReason, so the two
 * never share a field.
 */
private fun InstanceError.toErrorReason(): String? = if (this is InstanceError.LoadFailed) reason else null
private fun InstanceError.toInvalidConfigurationKey(): String? = if (this is InstanceError.InvalidConfiguration) key else null
private fun InstanceError.toSkippedReason(): String? = if (this is InstanceError.Skipped) reason else null

/**
 * Codes do not follow declaration order: Timeout is 2 and UnsupportedType is 7. Keep every
 * existing number fixed when adding cases, and never reuse one.
 */
private fun InstanceError.toErrorType(): Int = when (this) {
    is InstanceError.LoadFailed -> 0
    // Cases without is are single objects matched by equality; cases with is are subtypes that
    // carry data.
    InstanceError.InitTimeout -> 1
    InstanceError.InitializationFailed -> 3
    InstanceError.InvalidClassname -> 4
    is InstanceError.InvalidConfiguration -> 5
    InstanceError.ReinitializationUnsupported -> 6
    is InstanceError.Skipped -> 8
    InstanceError.Timeout -> 2
    InstanceError.Unexpected -> 9
    InstanceError.UnsupportedType -> 7
}

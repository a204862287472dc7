/*
 * Converts one prebid result, success or failure, into a DTO with a status code, bidder, bid id,
 * latency in milliseconds and extras.
 */
package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.domain.prebid.entities.PrebidResult

/**
 * bid and bidInfo come from the result in both cases and may be null; bidEcpm and errorDto are
 * each null in one of the two cases.
 */
class PrebidResultDto(
    val status: Int,
    val bidder: String,
    val bid: String?,
    val latency: Long,
    val bidInfo: Map<String, Any>?,
    val bidEcpm: Float?,
    val errorDto: InstanceErrorDto?
)

/**
 * Status is 0 on success and -1 on failure; only successes carry an eCPM and only failures an
 * error DTO.
 */
internal fun PrebidResult.toPrebidResultDto(): PrebidResultDto = when (this) {
    is PrebidResult.SuccessResult -> PrebidResultDto(
        status = 0,
        bidder = bidderName,
        bid = bidId,
        latency = latency.inMilliseconds(),
        bidInfo = extras,
        bidEcpm = bidEcpm,
        errorDto = null
    )
    is PrebidResult.FailureResult -> PrebidResultDto(
        status = -1,
        bidder = bidderName,
        bid = bidId,
        latency = latency.inMilliseconds(),
        bidInfo = extras,
        bidEcpm = null,
        errorDto = error.toInstanceErrorDto()
    )
}

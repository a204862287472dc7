/*
 * Turns server-side and client-side bid results into one serializable bid record for tracking.
 * Both factories branch on the Either held in the result. On success the bid supplies params, and
 * for client bids also the ecpm. On error params become an empty map and error holds a code from
 * trackableError, so error is null exactly when the bid succeeded.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.errors.InstanceError
import com.drabenex.xmediator.core.domain.prebid.entities.ClientBidResult
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBid
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidResult
import com.drabenex.xmediator.core.domain.waterfall.entities.request.Prebid
import com.google.gson.annotations.SerializedName
import java.util.Locale

/**
 * latency and error are private, so outside code cannot read them, but Gson still writes them
 * because it serializes by field.
 */
data class PrebidDTO(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: String?,
    @SerializedName("ecpm") val ecpm: Float?,
    @SerializedName("params") val params: Map<String, String>,
    @SerializedName("latency") private val latency: Long?,
    @SerializedName("error") private val error: String?,
) {

    companion object {

        /**
         * Server bids carry no type, ecpm or latency here, so all three stay null whatever the
         * outcome.
         */
        fun from(serverResult: ServerBidResult): PrebidDTO =
            PrebidDTO(
                id = serverResult.configuration.bidderId,
                type = null,
                ecpm = null,
                latency = null,
                params = when (val result = serverResult.value) {
                    is Either.Success<ServerBid> -> result.value.params
                    is Either.Error<InstanceError> -> mapOf()
                },
                error = when (val result = serverResult.value) {
                    is Either.Success<*> -> null
                    is Either.Error<InstanceError> -> trackableError(result.error)
                }
            )

        /**
         * type is the slot's bid type name lowercased with Locale.US, so the result does not
         * depend on the device locale, and it is null when the slot has no bid type; latency is
         * recorded even for failed bids.
         */
        fun from(clientResult: ClientBidResult): PrebidDTO =
            PrebidDTO(
                id = clientResult.configuration.bidderId,
                type = clientResult.configuration.bidSlot.bidType?.name?.lowercase(Locale.US),
                ecpm = when (val result = clientResult.value) {
                    is Either.Success<Prebid> -> result.value.ecpm
                    is Either.Error<InstanceError> -> null
                },
                latency = clientResult.latency.inMilliseconds(),
                params = when (val result = clientResult.value) {
                    is Either.Success<Prebid> -> result.value.params
                    is Either.Error<InstanceError> -> mapOf()
                },
                error = when (val result = clientResult.value) {
                    is Either.Success<*> -> null
                    is Either.Error<InstanceError> -> trackableError(result.error)
                }
            )

    }

}

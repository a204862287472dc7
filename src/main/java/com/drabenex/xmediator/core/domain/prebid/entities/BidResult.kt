/*
 * Gathers server and client bid results and flattens their successes into one list of Prebid
 * entries. A server success becomes a new Prebid built from the configured bidder id and the bid
 * parameters. A client success already holds a Prebid. Failed results from either side are
 * dropped.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.errors.InstanceError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.Prebid

class BidResult(
    internal val serverBidResults: List<ServerBidResult>,
    internal val clientBidResults: List<ClientBidResult>,
) {
    /**
     * Server prebids come first, then client ones; for example, two server successes and one
     * client success give three entries in that order.
     */
    fun getPrebids(): List<Prebid> = mapServerResultsToPrebids() + mapClientResultsToPrebids()

    private fun mapServerResultsToPrebids(): List<Prebid> =
        serverBidResults
            .mapNotNull { serverBidResult ->
                when (val value = serverBidResult.value) {
                    is Either.Success -> Prebid(
                        bidderPlacementId = serverBidResult.configuration.bidderId,
                        bidIdentifier = null,
                        params = value.value.params,
                        responseId = null,
                    )
                    else -> null
                }
            }

    private fun mapClientResultsToPrebids(): List<Prebid> =
        clientBidResults
            .mapNotNull { clientBidResult ->
                when (val value = clientBidResult.value) {
                    is Either.Success -> value.value
                    else -> null
                }
            }

    /**
     * Equality depends only on the two result lists, compared element by element.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as BidResult

        if (serverBidResults != other.serverBidResults) return false
        if (clientBidResults != other.clientBidResults) return false

        return true
    }
}

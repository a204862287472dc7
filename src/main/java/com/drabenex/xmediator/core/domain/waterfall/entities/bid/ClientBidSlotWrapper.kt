package com.drabenex.xmediator.core.domain.waterfall.entities.bid

import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork

/**
 * A client bidder ready to bid on its slots for one placement; initTime is its init time in ms.
 */
internal data class ClientBidSlotWrapper(
    val bidSlot: List<BidSlot>,
    val partner: Partner,
    val bidderNetwork: ClientBidderNetwork,
    val initTime: Long,
)

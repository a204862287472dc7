/*
 * Holds a bid slot as read from JSON and converts it into the domain BidSlot, parsing the ad type
 * and the optional bid type from their strings.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.google.gson.annotations.SerializedName

internal data class SlotDto(
    @SerializedName("bid_id") val bidID: String,
    @SerializedName("ad_type") val adType: String,
    @SerializedName("bid_type") val bidType: String? = null,
) {

    /**
     * A missing bid type stays null and is never passed to the parser.
     */
    fun toSlot(): BidSlot {
        val adType = AdType.parse(this.adType)
        val bidType: BidType? = bidType?.let { BidType.parse(it) }
        return BidSlot(adType, bidID, bidType)
    }

}

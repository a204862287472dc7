/*
 * Describes one partner from the init response and maps it to what network initialization needs.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

/**
 * A network from the init response. bidConfig maps a placement id to the bid slots this partner
 * bids for on it; it is null for partners that do not bid on the client.
 */
data class Partner(
    val id: String,
    val name: String,
    val classname: String,
    val mode: PartnerMode,
    val params: Map<String, Any>,
    val bidConfig: Map<String, List<BidSlot>>? = null,
)

/**
 * Drops id, classname, mode and bidConfig, so only name and params reach the network's
 * initialization.
 */
fun Partner.toInitPartner(): InitPartner = InitPartner(name = name, params = params)

// Client bidders are initialized from the same params as every other partner.
fun Partner.toInitClientBidderPartner(): InitPartner = toInitPartner()

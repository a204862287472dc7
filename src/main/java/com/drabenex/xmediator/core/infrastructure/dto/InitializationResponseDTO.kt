/*
 * Parses the init response and turns it into the InitResponse kept as session params.
 * toInitResponse always takes the new session id and maps every PartnerDTO through toPartner.
 * Auction timeout, stats params and retry load come from the response, or from the currently saved
 * values where a block is absent. stats_params and retry_load replace saved values as whole
 * objects, never field by field.
 */
package com.drabenex.xmediator.core.infrastructure.dto

import com.drabenex.xmediator.core.domain.banner.RetryLoad
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.google.gson.annotations.SerializedName

/**
 * Session params the response leaves out keep their current values (the defaults before the first
 * init).
 */
internal data class InitializationResponseDTO(
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("toggles") val toggles: Set<String>,
    @SerializedName("partners") val partners: List<PartnerDTO>,
    @SerializedName("auction_timeout") val auctionTimeout: Long?,
    @SerializedName("stats_params") val statsParams: StatsParamsDTO?,
    @SerializedName("retry_load") val retryLoad: RetryLoadDTO?,
) {
    /**
     * current is read when the call is made. Before any init, an absent auction_timeout gives
     * 3000; after an init that set 5000, an absent one keeps 5000. toggles are not carried into
     * InitResponse.
     */
    fun toInitResponse(current: InitResponse = SessionParamsRepositoryDefault.getInitParams()) = InitResponse(
        sessionId = sessionId,
        partners = partners.map { it.toPartner() },
        auctionTimeout = auctionTimeout ?: current.auctionTimeout,
        statsParams = statsParams?.let { StatsParams(it.historyHours, it.maxHistoryHours) } ?: current.statsParams,
        retryLoad = retryLoad?.let { RetryLoad(it.initialDelay, it.multiplier, it.maxDelay) } ?: current.retryLoad,
    )
}

internal data class PartnerDTO(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("classname") val classname: String,
    @SerializedName("mode") val mode: String,
    @SerializedName("params") val params: Map<String, Any>?,
    @SerializedName("bid_config") val bidConfig: Map<String, List<SlotDto>>?,
) {
    /**
     * A null params becomes an empty map, while a null bidConfig stays null; each slot list keeps
     * its key and has every SlotDto mapped with toSlot.
     */
    fun toPartner() = Partner(
        id = id,
        name = name,
        classname = classname,
        mode = PartnerMode.parse(mode),
        params = params.orEmpty(),
        bidConfig = bidConfig?.mapValues { (_, slots) -> slots.map { it.toSlot() } },
    )
}

internal data class StatsParamsDTO(
    @SerializedName("history_hours") val historyHours: Int,
    @SerializedName("max_history_hours") val maxHistoryHours: Int,
)

internal data class RetryLoadDTO(
    @SerializedName("initial_delay") val initialDelay: Int,
    @SerializedName("multiplier") val multiplier: Float,
    @SerializedName("max_delay") val maxDelay: Int,
)

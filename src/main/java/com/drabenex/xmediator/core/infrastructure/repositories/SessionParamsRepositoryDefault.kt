/*
 * Holds the latest InitResponse for the whole process and exposes its fields through getters. save
 * swaps the whole response at once, and every getter reads the current one. Separate getter calls
 * may therefore see different responses if a save happens between them, while one getInitParams
 * call gives a consistent set.
 */
package com.drabenex.xmediator.core.infrastructure.repositories

import com.drabenex.xmediator.core.domain.banner.RetryLoad
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.StatsParams

/**
 * The session params of the process, replaced by each init response. Until the first one arrives
 * there is no session id and no partner, and the other params have the defaults below.
 */
internal object SessionParamsRepositoryDefault : SessionParamsRepository {

    /**
     * maxHistoryHours is 7 * 24, which is 168 hours, one week.
     */
    private val beforeInit = InitResponse(
        sessionId = "",
        partners = emptyList(),
        auctionTimeout = 3000L,
        statsParams = StatsParams(historyHours = 24, maxHistoryHours = 7 * 24),
        retryLoad = RetryLoad(initialDelay = 5000, multiplier = 2f, maxDelay = 60000),
    )

    /**
     * Volatile makes a response saved on one thread visible to reads on any other.
     */
    @Volatile
    private var initResponse: InitResponse = beforeInit

    override val partners: List<Partner>
        get() = initResponse.partners

    val retryLoad: RetryLoad
        get() = initResponse.retryLoad

    val statsParams: StatsParams
        get() = initResponse.statsParams

    override fun getSessionId(): String = initResponse.sessionId

    override fun getInitParams(): InitResponse = initResponse

    override fun save(initResponse: InitResponse) {
        this.initResponse = initResponse
    }
}

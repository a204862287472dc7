/*
 * Initialize saves each successful init response here, before it enables error tracking or starts
 * stats.
 */
package com.drabenex.xmediator.core.domain.initialization

import com.drabenex.xmediator.core.domain.initialization.entities.InitResponse
import com.drabenex.xmediator.core.domain.initialization.entities.Partner

/**
 * Holds the params of the current session, as received in the last init response.
 */
interface SessionParamsRepository {
    val partners: List<Partner>

    fun getSessionId(): String

    fun getInitParams(): InitResponse

    fun save(initResponse: InitResponse)
}

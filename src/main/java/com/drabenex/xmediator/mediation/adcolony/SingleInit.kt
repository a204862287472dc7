/*
 * Remembers the params of the last successful init, so that isInitializedFor can judge later init
 * requests.
 */
package com.drabenex.xmediator.mediation.adcolony

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

class SingleInit {
    /**
     * Null until wasInitializedWith is called; only that method sets it.
     */
    var lastInitParams: AdColonyInitParams? = null
        private set

    /**
     * Another app id is ReInitialization. With the same one, the setup counts as done only while it
     * covers every requested zone, so new zones lead to a new (merged) setup.
     */
    fun isInitializedFor(params: AdColonyInitParams): Either<AdapterLoadError, Boolean> {
        // Before any init, the answer is "not initialized" rather than an error.
        val last = lastInitParams ?: return success(false)
        return if (last.appId != params.appId) {
            error(AdapterLoadError.ReInitialization)
        } else {
            // E.g. last zones [a, b] cover a request for [b] (true) but not [b, c] (false).
            success(last.zoneIds.containsAll(params.zoneIds))
        }
    }

    fun wasInitializedWith(params: AdColonyInitParams) {
        lastInitParams = params
    }
}

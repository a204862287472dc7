/*
 * Remembers the parameters of the last IronSource initialization and reports whether a new request
 * matches them.
 */
package com.drabenex.xmediator.mediation.ironsource

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

class SingleInit {

    var lastInitParams: IronSourceInitParams? = null
        private set

    fun isInitializedFor(params: IronSourceInitParams): Either<AdapterLoadError, Boolean> =
        if (lastInitParams?.appKey?.takeUnless { it == params.appKey } != null) {
            error(AdapterLoadError.ReInitialization)
        } else {
            success(lastInitParams != null)
        }

    fun wasInitializedWith(params: IronSourceInitParams) {
        lastInitParams = params
    }
}

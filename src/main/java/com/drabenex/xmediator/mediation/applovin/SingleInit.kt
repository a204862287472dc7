package com.drabenex.xmediator.mediation.applovin

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

class SingleInit {
    var lastInitParams: AppLovinInitParams? = null
        private set

    /**
     * With a matching or absent previous key, the result is success(true) if an init was recorded
     * and success(false) if not.
     */
    fun isInitializedFor(params: AppLovinInitParams): Either<AdapterLoadError, Boolean> {
        return lastInitParams?.takeIf { // if no last request, there is nothing to do here
            it.sdkKey != params.sdkKey
        }?.let {
            // last sdk key was different, we cannot support re inits with different keys
            AdapterLoadError.ReInitialization.error()
        } ?: success(lastInitParams != null)
    }

    /**
     * Only the latest params are kept, and later checks compare against their sdkKey.
     */
    fun wasInitializedWith(params: AppLovinInitParams) {
        lastInitParams = params
    }
}

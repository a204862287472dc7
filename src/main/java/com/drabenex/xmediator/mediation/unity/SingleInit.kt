/*
 * Tracks which Unity init params were last used and answers whether a new request is compatible
 * with them, returning the Unity SDK's own initialized state when it is.
 */
package com.drabenex.xmediator.mediation.unity

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.unity3d.ads.UnityAds

class SingleInit {

    /**
     * Null until the first wasInitializedWith call. It is readable from outside but written only
     * here.
     */
    var lastInitParams: UnityInitParams? = null
        private set

    // A game id different from the one already used for initialization is rejected.
    fun isInitializedFor(params: UnityInitParams): Either<AdapterLoadError, Boolean> =
        if (lastInitParams == null || lastInitParams?.gameId == params.gameId) {
            success(UnityAds.isInitialized())
        } else {
            error(AdapterLoadError.ReInitialization)
        }

    /**
     * Overwrites any earlier value without checks, so the most recent successful init decides
     * which game id later queries must match.
     */
    fun wasInitializedWith(params: UnityInitParams) {
        lastInitParams = params
    }
}

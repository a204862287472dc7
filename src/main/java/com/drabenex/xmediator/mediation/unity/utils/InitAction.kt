/*
 * Turns Unity Ads' callback-based initialization into a suspend call that returns success(Unit) or
 * AdapterLoadError.Initialization.
 */
package com.drabenex.xmediator.mediation.unity.utils

import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.unity.UnityInitParams
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * Initializes the Unity Ads SDK and suspends until its initialization callback arrives.
 */
class InitAction {
    suspend fun initialize(context: Context, params: UnityInitParams): Either<AdapterLoadError, Unit> =
        suspendCancellableCoroutine { continuation ->
            UnityAds.setDebugMode(params.isVerbose)
            UnityAds.initialize(context, params.gameId, params.isTest, object : IUnityAdsInitializationListener {
                override fun onInitializationComplete() {
                    // The isActive check stops a second callback from resuming a continuation that
                    // has already resumed, which would throw IllegalStateException. After
                    // cancellation the result is dropped, though Unity's initialization itself
                    // keeps running.
                    if (continuation.isActive) continuation.resume(success(Unit))
                }

                override fun onInitializationFailed(initError: UnityAds.UnityAdsInitializationError, message: String) {
                    // Unity's error and message reach only the log; callers get the generic
                    // Initialization error.
                    XMediatorLogger.error { "Unity Ads initialization failed: $initError $message" }
                    if (continuation.isActive) continuation.resume(error(AdapterLoadError.Initialization))
                }
            })
        }
}

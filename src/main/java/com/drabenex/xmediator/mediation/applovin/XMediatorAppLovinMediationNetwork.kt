/*
 * Drives the AppLovin lifecycle for the core. isInitialized checks params against the last
 * successful init. initialize applies consent, starts the SDK, then saves the SDK and records the
 * params. The adapter factories build on that saved SDK and re-apply consent each time. Calling a
 * factory before initialize has finished yields Initialization.
 */
package com.drabenex.xmediator.mediation.applovin

import android.app.Activity
import android.app.Application
import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.drabenex.xmediator.core.domain.consent.DO_NOT_SELL_KEY
import com.drabenex.xmediator.core.domain.consent.HAS_USER_CONSENT_KEY
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * AppLovin entry point: initializes the SDK with the SDK key (another key later is
 * ReInitialization) and builds interstitial and rewarded adapters on that SDK instance.
 */
class XMediatorAppLovinMediationNetwork : MediationNetwork {

    /**
     * Holds the params of the last completed init; isInitialized compares new params with them.
     */
    private val initOrchestrator = SingleInit()

    /** Set once initialization has completed; adapters are built on it. */
    private var appLovinSdk: AppLovinSdk? = null

    /**
     * Invalid params return their parse error; valid ones are judged by initOrchestrator.
     */
    override suspend fun isInitialized(
        params: Map<String, Any?>?,
        applicationContext: Context
    ): Either<AdapterLoadError, Boolean> =
        when (val initParams = AppLovinInitParams.createFrom(params as Map<String, String>?)) {
            is Either.Error -> error(initParams.error)
            is Either.Success -> initOrchestrator.isInitializedFor(initParams.value)
        }

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // Invalid params stop here, before consent is applied or the SDK is created.
        val initParams = when (val result = AppLovinInitParams.createFrom(params as Map<String, String>?)) {
            is Either.Error -> return error(result.error)
            is Either.Success -> result.value
        }
        // Consent is set before the SDK starts.
        applyConsent(params, applicationContext)
        val settings = AppLovinSdkSettings(applicationContext).apply { setVerboseLogging(initParams.isVerbose) }
        // The instance is built from the SDK key and these settings before initializeSdk starts
        // it.
        val sdk = AppLovinSdk.getInstance(initParams.sdkKey, settings, applicationContext)
        // Waits for the SDK's completion callback.
        suspendCancellableCoroutine { continuation -> sdk.initializeSdk { continuation.resume(Unit) } }
        // Stored only after the callback fires, so factories never get an SDK that has not
        // finished starting.
        appLovinSdk = sdk
        // Recorded last: if the wait is cancelled, neither the SDK nor the params are kept, and
        // isInitialized answers as before.
        initOrchestrator.wasInitializedWith(initParams)
        return success(Unit)
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // No saved SDK means initialize has not completed, so no adapter is built.
        val sdk = appLovinSdk ?: return error(AdapterLoadError.Initialization)
        // Applied again so a consent change made after init still takes effect.
        applyConsent(params, application)
        // A load-params parse error becomes the adapter error; on success the interstitial is
        // built on the saved SDK with the application.
        return when (val result = AppLovinLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(AppLovinInterstitialAdapter(application, sdk, result.value))
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        val sdk = appLovinSdk ?: return error(AdapterLoadError.Initialization)
        // Same consent refresh as for interstitials.
        applyConsent(params, application)
        // Unlike the interstitial adapter, the rewarded adapter is built without the application.
        return when (val result = AppLovinLoadParams.createFrom(params as? Map<String, String> ?: emptyMap())) {
            is Either.Error -> error(result.error)
            is Either.Success -> success(AppLovinRewardedAdapter(sdk, result.value))
        }
    }

    /** A consent flag that is absent leaves the SDK's setting as it is. */
    private fun applyConsent(params: Map<String, Any?>, context: Context) {
        (params[HAS_USER_CONSENT_KEY] as? Boolean)?.let {
            // Only a Boolean value counts; a missing key or a value of another type is ignored.
            AppLovinPrivacySettings.setHasUserConsent(it, context)
        }
        (params[DO_NOT_SELL_KEY] as? Boolean)?.let {
            AppLovinPrivacySettings.setDoNotSell(it, context)
        }
    }
}

/*
 * Drives SDK start-up in one background coroutine. It stores the settings given at init, then
 * builds and sends the init request. On success it saves the response before error tracking and
 * stats start. Partner networks are then initialized concurrently through the shared wrapper
 * cache, and their results come back together in one MediationResult. A failed request ends the
 * attempt after the init callback, and no mediation callback follows.
 */
package com.drabenex.xmediator.core.domain.initialization

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.delivery.InitSettings
import com.drabenex.xmediator.core.domain.consent.ConsentInformationRepository
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.InitResult
import com.drabenex.xmediator.core.domain.initialization.entities.MediationResult
import com.drabenex.xmediator.core.domain.initialization.entities.NetworkInitResult
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.toInitPartner
import com.drabenex.xmediator.core.domain.initialization.utils.init
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrHandler
import com.drabenex.xmediator.core.infrastructure.errortracking.anr.domain.AnrHandlerV2
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.domain.CrashHandler
import com.drabenex.xmediator.core.infrastructure.repositories.SessionParamsRepositoryDefault
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.XMediatorToggles
import com.drabenex.xmediator.core.utils.logging.AppLifecycleLogger
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One initialization attempt: sends the init request, stores the session params, turns on error
 * tracking by its toggles and initializes every partner network. Callbacks run on the main thread:
 * the InitResult first, then the MediationResult once every network has finished.
 */
class Initialize internal constructor(
    private val coroutineDispatchers: CoroutineDispatchers,
    private val initializationRequestFactory: InitializationRequestFactory,
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val initializationRepository: InitializationRepository,
    private val application: Application,
    private val activityWeakReference: WeakReference<Activity>,
    private val statsRepository: StatsRepository,
    private val userPropertiesService: UserPropertiesService,
    private val crashHandler: CrashHandler,
    private val anrHandler: AnrHandler,
    private val anrHandlerV2: AnrHandlerV2,
    private val logger: AppLifecycleLogger,
    private val consentRepository: ConsentInformationRepository,
    private val sessionParamsRepository: SessionParamsRepository = SessionParamsRepositoryDefault,
) {

    /**
     * Returns at once. Both callbacks come later from the launched coroutine, in order:
     * initCallback, then mediationCallback.
     */
    operator fun invoke(
        initSettings: InitSettings,
        initCallback: (InitResult) -> Unit,
        mediationCallback: (MediationResult) -> Unit,
    ) {
        // Runs in a new scope on the io dispatcher, so the work is not tied to the caller's scope,
        // and nothing in this class cancels it.
        CoroutineScope(coroutineDispatchers.io).launch {
            logger.start(application)
            // Settings given at init count as if set before it.
            initSettings.userProperties?.let { userPropertiesService.update(it) }
            initSettings.consentInformation?.let { consentRepository.save(it) }

            // Reads the properties after the update above, so values from initSettings are part of
            // this request.
            val request = initializationRequestFactory.create(userPropertiesService.getAllProperties(), initSettings.placementIds)
            when (val response = initializationRepository.find(request)) {
                is Either.Error -> {
                    XMediatorLogger.error(Category.init) { "Initialization request failed: ${response.error.message}" }
                    // On failure only initCallback runs, with RequestFailed. Nothing is saved, no
                    // tracking or stats start, and mediationCallback is never called.
                    withContext(coroutineDispatchers.main) { initCallback(InitResult.Error.RequestFailed) }
                }

                is Either.Success -> {
                    val initResponse = response.value
                    // Saved before anything else reads the session, which also keeps the order
                    // that StatsRepository.start expects.
                    sessionParamsRepository.save(initResponse)
                    // The response has set the internal toggles by now.
                    enableErrorTracking()
                    statsRepository.start()
                    XMediatorLogger.info(Category.init) { "Initialized with session ${initResponse.sessionId}" }
                    // The app learns of success before any partner has finished, so slow networks
                    // do not delay it.
                    withContext(coroutineDispatchers.main) { initCallback(InitResult.Success(initResponse.sessionId)) }

                    // Suspends until every partner has an outcome, success or error.
                    val networks = initializeNetworks(initResponse.partners)
                    withContext(coroutineDispatchers.main) { mediationCallback(MediationResult(networks)) }
                }
            }
        }
    }

    /**
     * Each handler depends only on its own toggle, so any mix of the three may be on.
     */
    private fun enableErrorTracking() {
        if (XMediatorToggles.crashTrackingEnabled) crashHandler.enable()
        if (XMediatorToggles.anrTrackingEnabled) anrHandler.enable()
        if (XMediatorToggles.anrTrackingV2Enabled) anrHandlerV2.enable()
    }

    // All partners initialize at once; results keep the partners' order.
    private suspend fun initializeNetworks(partners: List<Partner>): List<NetworkInitResult> = coroutineScope {
        // awaitAll waits for the slowest partner. For example, partners taking 200 ms and 900 ms
        // finish in about 900 ms in total, not 1100 ms.
        partners.map { partner -> async { initializeNetwork(partner) } }.awaitAll()
    }

    private suspend fun initializeNetwork(partner: Partner): NetworkInitResult {
        // A class name the provider cannot resolve becomes this partner's error result. Otherwise
        // the cached wrapper initializes the network with the name and params from toInitPartner,
        // and is given a fresh weak reference to the current activity.
        val result = when (val wrapper = cachingMediationNetworkWrapperProvider.get(partner.classname)) {
            is Either.Error -> wrapper
            is Either.Success -> wrapper.value.initIfRequired(
                partner.toInitPartner(),
                application,
                WeakReference<Activity?>(activityWeakReference.get()),
            )
        }
        XMediatorLogger.info(Category.init) { "Network ${partner.name} initialization: $result" }
        // Pairs the partner name with its outcome, for the MediationResult.
        return NetworkInitResult.create(partner.name, result)
    }
}

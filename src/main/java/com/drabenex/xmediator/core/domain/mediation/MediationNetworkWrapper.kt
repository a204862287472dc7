/*
 * Wraps a mediation network so that its initialization is shared by concurrent callers and no two
 * init jobs run at once, and so that init and adapter-creation calls carry the consent currently
 * held by the consent repository. initIfRequired first asks the network whether it is already
 * initialized. If it is not, callers take the mutex, launch a background init job when none is
 * active, then all wait on that job and read the result it stored. initResult and initJob are the
 * state shared across those calls, and a stored error short-circuits later calls. The adapter
 * factories skip initialization and only add consent to their params before delegating.
 */
package com.drabenex.xmediator.core.domain.mediation

import android.app.Activity
import android.app.Application
import android.content.Context

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.consent.addConsentInformation
import com.drabenex.xmediator.core.domain.consent.putConsent
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.InitPartner
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

import java.lang.ref.WeakReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * currentTime is the millisecond clock used only to time initialization for stats; it defaults to
 * the system wall clock.
 */
internal class MediationNetworkWrapper(
    private val mediationNetwork: MediationNetwork,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val statsRepository: StatsRepository,
    private val consentRepository: CMPEnrichedConsentRepository,
    private val currentTime: () -> Long = System::currentTimeMillis,
) {

    suspend fun initIfRequired(
        initPartner: InitPartner,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
    ): Either<AdapterLoadError, Unit> {
        // Consent is read once here, and the enriched partner is used both for the isInitialized
        // check and for the init job if one is launched.
        val initPartnerAddingConsent = initPartner.addConsentInformation(consentRepository.get())

        return when (val result = mediationNetwork.isInitialized(
            initPartnerAddingConsent.params,
            application
        )) {
            is Either.Error -> error(result.error)
            is Either.Success -> {
                when (result.value) {
                    true -> success(Unit)
                    false -> {
                        // A previous failed initialization is reported again without retrying
                        if (hasFailed()) {
                            initResult
                        } else {
                            // Only one initialization job is launched while it is running
                            mutex.withLock {
                                // True when no job was ever launched or the last one has finished.
                                // A finished successful job is therefore launched again if the
                                // network still reports itself as not initialized.
                                if (jobNotStarted()) {
                                    launchInitJob(
                                        initPartnerAddingConsent,
                                        application,
                                        activityWeakReference
                                    )
                                }
                            }
                            // The join happens outside the lock, so waiting callers do not hold
                            // each other up, and each joins whichever job is current. The job runs
                            // in its own scope, so cancelling a waiting caller ends only its join,
                            // not the initialization.
                            initJob.join()
                            // The job assigns initResult on both the success path and the catch
                            // path before it completes, so it is set once join returns.
                            initResult
                        }
                    }
                }
            }
        }
    }

    /**
     * Exposes the wrapped network directly, without consent enrichment or the init guard.
     */
    val bidderNetwork: MediationNetwork get() = mediationNetwork

    /**
     * Checks isInitialized first, so the lateinit is never read before any job has stored a
     * result.
     */
    private fun hasFailed(): Boolean = this::initResult.isInitialized && when (initResult) {
        is Either.Error -> true
        else -> false
    }

    private fun jobNotStarted(): Boolean = !this::initJob.isInitialized || !initJob.isActive

    private val mutex = Mutex()

    private lateinit var initResult: Either<AdapterLoadError, Unit>
    private lateinit var initJob: Job

    private fun launchInitJob(
        initPartner: InitPartner,
        applicationContext: Context,
        activityWeakReference: WeakReference<Activity?>,
    ) {
        // The job runs in a new scope on the io dispatcher rather than in the caller's coroutine.
        initJob = CoroutineScope(coroutineDispatchers.io).launch {
            initResult = try {
                // Duration is measured only around initialize. For example, start 1000 and success
                // at 1350 records 350 under the partner's name; an Error result records nothing.
                val startTime = currentTime()
                mediationNetwork.initialize(initPartner.params, applicationContext, activityWeakReference.forNetwork()).also {
                    if (it is Either.Success) {
                        statsRepository.addInitializedNetwork(
                            initPartner.name,
                            currentTime() - startTime
                        )
                    }
                }
            } catch (ex: Throwable) {
                // Any thrown failure is logged and turned into AdapterLoadError.Initialization, so
                // initIfRequired returns an Error instead of throwing.
                XMediatorLogger.error { "Network initialization failed: $ex" }
                error(AdapterLoadError.Initialization)
            }
        }
    }

    //CONSENT CREATION:
    suspend fun createInterstitialAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
    ): Either<AdapterLoadError, out InterstitialAdapter> {

        // Consent is read on each call, so the adapter gets the consent held at creation time, not
        // at initialization.
        val paramsWithConsent = params.putConsent(consentRepository.get())
        return mediationNetwork.createInterstitialAdapter(
            paramsWithConsent,
            application,
            activityWeakReference.forNetwork()
        )
    }

    suspend fun createRewardedAdapter(
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
    ): Either<AdapterLoadError, out RewardedAdapter> {
        val paramsWithConsent = params.putConsent(consentRepository.get())
        return mediationNetwork.createRewardedAdapter(
            paramsWithConsent,
            application,
            activityWeakReference.forNetwork()
        )
    }

    suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any>,
        application: Application,
        activityWeakReference: WeakReference<Activity?>,
    ): Either<AdapterLoadError, out BannerAdapter> {
        val paramsWithConsent = params.putConsent(consentRepository.get())
        return mediationNetwork.createBannerAdapter(
            bannerSize,
            paramsWithConsent,
            application,
            activityWeakReference.forNetwork()
        )
    }

    // Networks take the same reference typed as non-null; its referent may still be null.
    @Suppress("UNCHECKED_CAST")
    private fun WeakReference<Activity?>.forNetwork() = this as WeakReference<Activity>
}

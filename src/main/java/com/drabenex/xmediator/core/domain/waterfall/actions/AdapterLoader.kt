/*
 * Runs one waterfall step: it turns an instance configuration into a loaded adapter or a load
 * error, and measures the time taken. The steps are wrapper lookup, then adapter creation with any
 * locally kept client bid params merged in, then a main-thread load bounded by the instance
 * timeout. Exceptions other than cancellation become AdapterLoadError.Unexpected, so a misbehaving
 * network cannot break the waterfall loop.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdapterLoadResult
import com.drabenex.xmediator.core.infrastructure.repositories.LocalParamsPrebidRepository
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Loads one waterfall instance: finds its network by class name, creates the adapter through the
 * loadable factory and waits, at most the instance timeout, for the adapter to report the load.
 * Success holds AdapterLoadResult.Success, error holds AdapterLoadResult.Failure; both carry the
 * time spent.
 */
internal class AdapterLoader(
    private val uuid: String,
    private val mediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val coroutineDispatchers: CoroutineDispatchers,
    private val application: Application,
    private val activityWeakReference: WeakReference<Activity?>,
    private val loadableFactory: LoadableFactory,
    private val currentTime: () -> Long = System::currentTimeMillis,
) {

    /**
     * Both sides of the Either are AdapterLoadResult, so callers always get a latency. For
     * example, a start at 1000 and an end at 1250 give 250 ms, whether the load succeeded, failed
     * or timed out.
     */
    suspend fun load(config: WaterfallAdapterConfiguration): Either<AdapterLoadResult, AdapterLoadResult> {
        val start = currentTime()
        // Declared outside the try so the success branch can return the adapter. It is set only
        // when creation succeeds, and that is the only path that can end in success, so the later
        // !! holds.
        var loadable: Loadable? = null
        val result: Either<AdapterLoadError, String?> = try {
            // A missing network or a failed creation returns its error with no load attempted.
            // Before creation, when params hold a String under bid_identifier and stored params
            // exist for it, those are merged in and win on equal keys.
            when (val wrapper = mediationNetworkWrapperProvider.get(config.classname)) {
                is Either.Error -> wrapper
                is Either.Success -> when (val created = loadableFactory.create(wrapper.value, config.withClientBidParams(), application, activityWeakReference)) {
                    is Either.Error -> created
                    is Either.Success -> {
                        loadable = created.value
                        // withTimeoutOrNull gives null once config.timeout passes, and that
                        // becomes AdapterLoadError.Timeout. Leaving the block cancels loadOnMain,
                        // which clears the listener.
                        withTimeoutOrNull(config.timeout) { loadOnMain(created.value) } ?: error(AdapterLoadError.Timeout)
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller stops this load instead of being reported as
            // Unexpected. The timeout never reaches here, because withTimeoutOrNull handles it
            // itself.
            throw e
        } catch (e: Exception) {
            // The uuid prefix lets the log lines of one loader be told apart.
            XMediatorLogger.error(Category.waterfall) { "($uuid) Instance ${config.name} threw while loading: $e" }
            error(AdapterLoadError.Unexpected)
        }
        val latency = Duration.fromMilliseconds(currentTime() - start)
        return when (result) {
            is Either.Success -> success(AdapterLoadResult.Success(latency, loadable!!, result.value))
            is Either.Error -> error(AdapterLoadResult.Failure(latency, result.error))
        }
    }

    // Adapters are loaded on the main thread; the first outcome they report wins, later ones and
    // those after a timeout are dropped.
    private suspend fun loadOnMain(loadable: Loadable): Either<AdapterLoadError, String?> =
        withContext(coroutineDispatchers.main) {
            // Suspends until the adapter calls back. The listener is set before load() so that an
            // outcome reported during load() is not missed.
            suspendCancellableCoroutine { continuation ->
                loadable.loadListener = object : LoadableListener {
                    override fun onLoaded(creativeId: String?) {
                        // isActive drops a second callback and any callback after cancellation,
                        // because resuming a continuation twice throws.
                        if (continuation.isActive) continuation.resume(success(creativeId))
                    }

                    override fun onFailedToLoad(adapterLoadError: AdapterLoadError) {
                        if (continuation.isActive) continuation.resume(error(adapterLoadError))
                    }
                }
                // Detaching the listener on cancellation leaves a timed-out adapter with nothing
                // to call back.
                continuation.invokeOnCancellation { loadable.loadListener = null }
                loadable.load()
            }
        }
}

// A client bid's own params stayed on the device under its bid_identifier: its adapter gets them back.
private fun WaterfallAdapterConfiguration.withClientBidParams() =
    (params["bid_identifier"] as? String)?.let(LocalParamsPrebidRepository::take)?.let { copy(params = params + it) } ?: this

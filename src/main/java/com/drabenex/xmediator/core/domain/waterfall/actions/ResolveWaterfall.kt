/*
 * Resolves one ad request for a placement: it fetches a waterfall of adapter configurations from a
 * repository, then loads those configurations in order until one fills. invoke fetches the
 * waterfall on the IO dispatcher, then switches to the computation dispatcher. There,
 * tryEachConfiguration walks the instances one at a time through resolveInstance and tryConfig.
 * Per-run state (the filled adapter, its configuration, an attempt counter and a tracking map)
 * lives in atomic holders created for each run and passed down, so each instance sees whether an
 * earlier one filled. The outcome is recorded in the stats repository, sent to the notifier and
 * returned with the winning adapter.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions

import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.domain.stats.AdStatsKeys
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.stats.StatsWaterfallResult
import com.drabenex.xmediator.core.domain.tracking.NotifierService
import com.drabenex.xmediator.core.domain.userproperties.CustomProperties
import com.drabenex.xmediator.core.domain.waterfall.WaterfallRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallAdapterConfiguration
import com.drabenex.xmediator.core.domain.waterfall.entities.request.WaterfallRequestFactory
import com.drabenex.xmediator.core.domain.waterfall.entities.request.impressionTimeout
import com.drabenex.xmediator.core.domain.waterfall.entities.result.AdapterLoadResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Extras
import com.drabenex.xmediator.core.domain.waterfall.entities.result.InstanceResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.ResolveWaterfallResult
import com.drabenex.xmediator.core.domain.waterfall.entities.result.Waterfall
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult
import com.drabenex.xmediator.core.utils.CoroutineDispatchers
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.withContext

/**
 * currentTime is the single clock for both the request latency and the confidence deadline; uuid
 * only appears in a log line.
 */
internal class ResolveWaterfall(
    private val placementId: String,
    private val waterfallRequestFactory: WaterfallRequestFactory,
    private val repository: WaterfallRepository,
    private val adapterLoader: AdapterLoader,
    private val dispatchers: CoroutineDispatchers,
    private val currentTime: () -> Long = System::currentTimeMillis,
    private val statsRepository: StatsRepository,
    private val uuid: String,
    private val notifierService: NotifierService,
) : ResolveWaterfallInterface {

    override suspend operator fun invoke(
        bidResults: BidResult,
        customProperties: CustomProperties,
    ): Either<ResolveWaterfallResult.Failure, ResolveWaterfallResult.Success> {
        // The request is counted before the stats are read, so the stats sent with the waterfall
        // request are read after this increment.
        statsRepository.incrementRequestCount(placementId)
        val waterfallRepositoryResult = fetchWaterfallConfigurations(
            bidResults = bidResults,
            customProperties = customProperties,
            adStats = statsRepository.getAdStats(placementId),
        )
        // A fetch failure is passed through unchanged; only a fetched waterfall reaches the
        // loading phase, and that phase always yields Success.
        return when (waterfallRepositoryResult) {
            is Either.Error -> error(waterfallRepositoryResult.error)
            is Either.Success -> success(resolveWaterfall(waterfallRepositoryResult.value, customProperties))
        }
    }

    /**
     * Runs on the IO dispatcher; latency is recorded whether find succeeds or fails, because it is
     * taken before the result is inspected.
     */
    private suspend fun fetchWaterfallConfigurations(
        bidResults: BidResult?,
        customProperties: CustomProperties?,
        adStats: Map<String, Any>
    ): Either<ResolveWaterfallResult.Failure, Waterfall> = withContext(dispatchers.io) {
        val waterfallRequest = createWaterfallRequest(bidResults, customProperties, adStats)
        // The clock starts after the request is built, so only the repository call is timed; e.g.
        // start 1000 and end 1250 record 250.
        val start = currentTime()

        val waterfallResult = repository.find(waterfallRequest)

        statsRepository.addRequestRoundTripLatency(
            currentTime() - start
        )

        // A repository error becomes the httpError of a whole-resolution failure.
        when (waterfallResult) {
            is Either.Error -> error(ResolveWaterfallResult.Failure(httpError = waterfallResult.error))
            is Either.Success -> success(waterfallResult.value)
        }
    }

    /**
     * Moves the loading loop onto the computation dispatcher; the info log lists instance names,
     * the debug log each full instance.
     */
    private suspend fun resolveWaterfall(
        waterfall: Waterfall,
        customProperties: CustomProperties,
    ): ResolveWaterfallResult.Success = withContext(dispatchers.computation) {
        XMediatorLogger.info(Category.waterfall) {
            "resolving waterfall ${waterfall.id} - $placementId / ${waterfall.instances.map { it.name }}" +
                ", using request: $uuid"
        }

        XMediatorLogger.debug(Category.waterfall) {
            "waterfall instances:\n" + waterfall.instances.joinToString(separator = "\n")
        }

        tryEachConfiguration(waterfall, customProperties)
    }

    /**
     * Returns Success even when no instance fills; the adapter and impressionTimeout are then
     * null.
     */
    private suspend fun tryEachConfiguration(
        waterfall: Waterfall,
        customProperties: CustomProperties,
    ): ResolveWaterfallResult.Success {
        val successAdapter = AtomicReference<Loadable>()
        val successConfiguration = AtomicReference<WaterfallAdapterConfiguration>()
        // Collects tracking values (confidence timeout, renamed ad stats, attempt position) that
        // end up in the result extras.
        val results: AtomicReference<MutableMap<String, Any>> = AtomicReference(mutableMapOf())

        // Saturates, so a Long.MAX_VALUE timeout (none given) never passes instead of overflowing.
        val maxConfidenceTimeout = currentTime().let { it + minOf(waterfall.confidenceTimeout, Long.MAX_VALUE - it) }

        // Deadline example: at time 1000 with confidenceTimeout 500 the deadline is 1500; with
        // Long.MAX_VALUE, minOf picks MAX_VALUE - 1000 and the sum is exactly Long.MAX_VALUE. The
        // tracked value is -1 for that no-timeout case.
        results.get()["waterfall_confidence_timeout"] =
            if (waterfall.confidenceTimeout == Long.MAX_VALUE) -1L else waterfall.confidenceTimeout
        results.get().putAll(getTrackingStats(statsRepository.getAdStats(placementId)))

        // Counts only instances whose load actually starts; unused and skipped instances do not
        // advance it.
        val attemptPosition = AtomicInteger(0)

        // map calls resolveInstance for each instance in list order, each suspending until its
        // load ends, so once one fills every later instance returns Unused without loading; the
        // list keeps one result per instance.
        val instanceResults = waterfall.instances.map { cfg ->
            resolveInstance(
                successAdapter = successAdapter,
                successConfiguration = successConfiguration,
                config = cfg,
                maxConfidenceTimeout = maxConfidenceTimeout,
                confidenceThreshold = waterfall.confidenceThreshold,
                attemptPosition = attemptPosition,
                results = results,
            )
        }

        // In extras, a key present in both maps takes the notifyParams value, since the right-hand
        // map of plus overrides; stats are read again, after tryConfig has recorded any fill.
        val waterfallResult = WaterfallResult(
            waterfallId = waterfall.id,
            instances = instanceResults,
            lifecycleId = waterfall.lifecycleId,
            extras = results.get() + waterfall.notifyParams.orEmpty(),
            stats = statsRepository.getAdStats(placementId),
            customProperties = customProperties,
            notifyParams = waterfall.notifyParams
        )

        // The notifier receives the result before it is returned, whether or not an instance
        // filled.
        notifyResult(waterfallResult)

        return ResolveWaterfallResult.Success(
            waterfallResult = waterfallResult,
            adapter = successAdapter.get(),
            extras = Extras(
                autoRefresh = waterfall.autoRefresh,
                impressionTimeout = successConfiguration.get()?.impressionTimeout
            ),
        )
    }

    /**
     * Renames each stat key via AdStatsKeys and keeps values; if two keys map to the same tracking
     * key, mapKeys keeps the later entry.
     */
    private fun getTrackingStats(adStats: Map<String, Any>): Map<String, Any> {
        return adStats.toMutableMap().mapKeys {
            AdStatsKeys.getTrackStatKey(it.key)
        }
    }

    private fun notifyResult(waterfallResult: WaterfallResult) =
        notifierService.onWaterfallResult(waterfallResult)

    /**
     * Decides per instance in this order: already filled gives Unused, confidence -1 is skipped,
     * past the deadline with low confidence is skipped, otherwise the instance is loaded.
     */
    private suspend fun resolveInstance(
        successAdapter: AtomicReference<Loadable>,
        successConfiguration: AtomicReference<WaterfallAdapterConfiguration>,
        config: WaterfallAdapterConfiguration,
        maxConfidenceTimeout: Long,
        confidenceThreshold: Int,
        attemptPosition: AtomicInteger,
        results: AtomicReference<MutableMap<String, Any>>,
    ): InstanceResult {
        if (isAdapterAlreadyFill(successAdapter)) return InstanceResult.Unused(config.toInstanceInformation())

        // A confidence of -1 marks an instance that must never be tried
        if (config.confidence == -1) return skippedFailureReport(config, "no_reason")

        // Both conditions must hold: with threshold 50, confidence 30 is skipped only after the
        // deadline, while confidence 70 is still loaded after it.
        if (isConfidenceLow(maxConfidenceTimeout, config, confidenceThreshold))
            return skippedFailureReport(config, "confidence_timeout")

        // Incremented before the load, so the first attempted instance has position 1; e.g.
        // skipped A, failed B, filled C gives position 2.
        attemptPosition.getAndIncrement()
        return tryConfig(config, successAdapter, successConfiguration, attemptPosition, results)
    }

    /**
     * Loads one configuration; on success it stores the adapter and configuration in the shared
     * holders, which turns every later instance into Unused.
     */
    private suspend fun tryConfig(
        config: WaterfallAdapterConfiguration,
        successAdapter: AtomicReference<Loadable>,
        successConfiguration: AtomicReference<WaterfallAdapterConfiguration>,
        attemptPosition: AtomicInteger,
        results: AtomicReference<MutableMap<String, Any>>
    ): InstanceResult.Attempted =
        when (val adapterResult = adapterLoader.load(config)) {
            is Either.Success -> {
                XMediatorLogger.info(Category.waterfall) {
                    "Instance ${config.name} loaded successfully with ecpm: ${config.ecpm}."
                }
                XMediatorLogger.debug(Category.waterfall) {
                    "adapterResult: $adapterResult"
                }

                val success = adapterResult.value as AdapterLoadResult.Success
                successAdapter.set(success.adapter)
                successConfiguration.set(config)
                // Records the filling network name and its ecpm against this placement.
                statsRepository.addWaterfallResult(
                    StatsWaterfallResult(
                        placementId = placementId,
                        network = config.name,
                        ecpm = config.ecpm,
                    )
                )

                // Written only on a fill, so the extras lack this key when nothing filled.
                results.get()["waterfall_attempt_position"] = attemptPosition.get()

                success.toSuccessReport(config)
            }
            is Either.Error -> {
                XMediatorLogger.debug(Category.waterfall) {
                    "Instance ${config.name} failure: ${adapterResult.error}"
                }

                // A failed load becomes an attempted-failure entry, and the loop moves on to the
                // next instance.
                val failure = adapterResult.error as AdapterLoadResult.Failure
                failure.toFailureReport(config)
            }
        }

    /**
     * Time is read fresh for each instance, so later instances in a slow waterfall are more likely
     * to fall past the deadline.
     */
    private fun isConfidenceLow(
        maxConfidenceTimeout: Long,
        config: WaterfallAdapterConfiguration,
        confidenceThreshold: Int
    ) = currentTime() > maxConfidenceTimeout && config.confidence < confidenceThreshold

    /**
     * A non-null adapter means an earlier instance in this run filled.
     */
    private fun isAdapterAlreadyFill(successAdapter: AtomicReference<Loadable>) =
        successAdapter.get() != null

    /**
     * Builds a failure for an instance that was never loaded, so its latency is zero and its error
     * carries the given reason.
     */
    private fun skippedFailureReport(config: WaterfallAdapterConfiguration, reason: String): InstanceResult.Failure {
        return InstanceResult.Failure(
            information = config.toInstanceInformation(),
            latency = Duration.ZERO,
            error = AdapterLoadError.Skipped(reason).toInstanceError()
        )
    }

    /**
     * Delegates to the factory, passing bid results, custom properties and stats as given.
     */
    private suspend fun createWaterfallRequest(
        bidResults: BidResult?,
        customProperties: CustomProperties?,
        adStats: Map<String, Any>
    ) =
        waterfallRequestFactory.build(
            bidResults = bidResults,
            customProperties = customProperties,
            stats = adStats,
        )
}

/*
 * Gathers client-side bids for one placement from the partners set up for client bidding. Each
 * eligible partner's network wrapper is first fetched and initialized, and that step is timed. The
 * partner's slots for this placement are then wrapped together with the network. Each slot's
 * adapter is asked for bids under a timeout, and a prepared timeout result stands in when the call
 * does not finish. Parallel mode gives each wrapper its own coroutine and the full auction
 * timeout. Sequential mode handles wrappers in order, limited by the time left since the resolver
 * was created.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions.prebid

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.core.errors.InstanceError
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.initialization.entities.toInitClientBidderPartner
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.adapters.ClientBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.BidNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.ClientBidConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.ClientBidResult
import com.drabenex.xmediator.core.domain.waterfall.entities.bid.ClientBidSlotWrapper
import com.drabenex.xmediator.core.domain.waterfall.entities.request.Prebid
import com.drabenex.xmediator.core.infrastructure.repositories.LocalParamsPrebidRepository
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Serves one auction for `placementId`, and `uuid` tags every log line. `currentTime` can be
 * injected so that the latency and time-left arithmetic can be controlled.
 */
internal class ClientBidResolver(
    private val placementId: String,
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val bidderAdapterFactory: BidderAdapterFactory,
    private val configuration: SessionParamsRepository,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
    private val currentTime: () -> Long = { System.currentTimeMillis() },
    private val application: Application,
    private val activityWeakReference: WeakReference<Activity?>,
    private val parallelComputation: Boolean,
    private val uuid: String
) {

    // Captured once at construction, so the sequential budget from `getTimeLeft` also counts any
    // time before `invoke` is called.
    private val startTime = currentTime()

    suspend operator fun invoke(partners: List<Partner>): List<ClientBidResult> =
        resolveClientBid(partners)

    private suspend fun resolveClientBid(
        clientBidderPartners: List<Partner>
    ): MutableList<ClientBidResult> {
        val clientBidResultList = mutableListOf<ClientBidResult>()

        // The flag picks the mode for the whole call; both paths return one result per slot,
        // ordered by partner and then by slot.
        if (parallelComputation) {
            clientBidResultList.addAll(getClientBiddersParallel(clientBidderPartners))
        } else {
            clientBidResultList.addAll(getClientBiddersSequential(clientBidderPartners))
        }

        return clientBidResultList
    }

    private suspend fun getClientBiddersParallel(clientBidderPartners: List<Partner>): List<ClientBidResult> =
        coroutineScope {
            val clientBidSlotWrappers: MutableList<ClientBidSlotWrapper> = mutableListOf()

            // A partner whose `bidConfig` is null, or has no entry for this placement, is dropped
            // here.
            clientBidderPartners
                .filter { it.mode == PartnerMode.CLIENT_BIDDING && it.bidConfig?.containsKey(placementId) == true }
                .forEach {
                    // Network lookup and initialization still run one partner after another,
                    // before any bid coroutine starts.
                    clientBidSlotWrappers.addAll(getBidSlotWrappers(it, ::getBidderNetwork))
                }

            clientBidSlotWrappers
                .map {
                    // Only wrappers run concurrently; the slots inside one wrapper are requested
                    // one after another within the same coroutine.
                    async {
                        // Every slot gets the full configured auction timeout, however long
                        // earlier initialization took.
                        it.bidSlot.map { slot ->
                            val timeoutResult = createTimeoutBidResult(
                                clientBidSlotWrapper = it,
                                bidSlot = slot,
                                auctionTimeout = configuration.getInitParams().auctionTimeout
                            )
                            getClientBidResultWithTimeout(
                                clientBidderNetwork = it.bidderNetwork,
                                bidSlot = slot,
                                currentPartner = it.partner,
                                initTime = it.initTime,
                                timeoutResult = timeoutResult
                            ) { configuration.getInitParams().auctionTimeout }
                        }
                    }
                }
                .awaitAll()
                .flatten()
        }

    // Builds the result reported when a bid request does not finish in time. Its latency is the
    // timeout plus the network's init time, so a 3000 ms timeout with 250 ms of init gives 3250
    // ms.
    private fun createTimeoutBidResult(
        clientBidSlotWrapper: ClientBidSlotWrapper,
        bidSlot: BidSlot,
        auctionTimeout: Long
    ) = ClientBidResult(
        configuration = ClientBidConfiguration(
            bidderId = clientBidSlotWrapper.partner.id,
            bidderName = clientBidSlotWrapper.partner.name,
            bidSlot = bidSlot
        ),
        value = InstanceError.Timeout.error(),
        latency = Duration.fromMilliseconds(auctionTimeout + clientBidSlotWrapper.initTime)
    )

    // Each slot's timeout is whatever auction time remains, so slow early bidders shrink the
    // budget for later ones.
    private suspend fun getClientBiddersSequential(clientBidderPartners: List<Partner>): List<ClientBidResult> {
        val clientBidSlotWrappers: MutableList<ClientBidSlotWrapper> = mutableListOf()

        clientBidderPartners
            .filter { it.mode == PartnerMode.CLIENT_BIDDING && it.bidConfig?.containsKey(placementId) == true }
            .forEach {
                clientBidSlotWrappers.addAll(getBidSlotWrappers(it, ::getBidderNetwork))
            }

        return clientBidSlotWrappers
            .map {
                it.bidSlot.map { slot ->
                    val timeoutResult = createTimeoutBidResult(
                        clientBidSlotWrapper = it,
                        bidSlot = slot,
                        auctionTimeout = getTimeLeft()
                    )
                    // When the timeout is zero or negative, `withTimeoutOrNull` returns null
                    // without running the request, so the timeout result is used.
                    getClientBidResultWithTimeout(
                        clientBidderNetwork = it.bidderNetwork,
                        bidSlot = slot,
                        currentPartner = it.partner,
                        initTime = it.initTime,
                        timeoutResult = timeoutResult
                    ) { getTimeLeft() }
                }
            }
            .flatten()
    }

    // Builds the wrappers for one partner. The list is empty when the network could not be
    // obtained or the partner has no `bidConfig`.
    private suspend fun getBidSlotWrappers(
        partner: Partner,
        getBidderNetwork: suspend (Partner) -> Pair<Long, ClientBidderNetwork?>
    ): MutableList<ClientBidSlotWrapper> {
        // `initTime` is the measured initialization time, or 0 when no client bidder network was
        // found.
        val (initTime, bidderNetwork) = getBidderNetwork(partner)
        val bidConfig = partner.bidConfig
        val clientBidSlotWrappers = mutableListOf<ClientBidSlotWrapper>()

        if (bidderNetwork != null && bidConfig != null) {
            // Map keys are unique, so at most one entry matches and at most one wrapper is
            // produced per partner.
            bidConfig.filter { it.key == placementId }.values.forEach {
                clientBidSlotWrappers.add(
                    ClientBidSlotWrapper(
                        bidSlot = it,
                        partner = partner,
                        bidderNetwork = bidderNetwork,
                        initTime = initTime,
                    )
                )
            }
        }
        return clientBidSlotWrappers
    }

    // Runs one bid request under a timeout and returns `timeoutResult` when it expires.
    private suspend fun getClientBidResultWithTimeout(
        clientBidderNetwork: ClientBidderNetwork?,
        bidSlot: BidSlot,
        currentPartner: Partner?,
        initTime: Long,
        timeoutResult: ClientBidResult,
        getTimeout: () -> Long,
    ): ClientBidResult {
        // The timeout is read once here, at the moment this slot starts.
        val timeout = getTimeout()
        return withTimeoutOrNull(timeout) {
            // Callers pass values taken from wrappers, which `getBidSlotWrappers` only creates
            // with a non-null network.
            getClientBidResult(clientBidderNetwork!!, bidSlot, currentPartner!!, initTime)
        } ?: timeoutResult
    }

    // Asks one slot's adapter for bids and wraps the outcome with the partner's identity and
    // latency.
    private suspend fun getClientBidResult(
        clientBidderNetwork: ClientBidderNetwork,
        bidSlot: BidSlot,
        partner: Partner,
        initTime: Long
    ): ClientBidResult {
        // Consent is read fresh for every slot, so a change made between requests is passed to the
        // adapter.
        val cmpEnrichedConsent = cmpEnrichedConsentRepository.get()
        val consentConfiguration = ConsentConfiguration.from(cmpEnrichedConsent)
        // A failed adapter creation does not stop the auction; it becomes an
        // `InvalidConfiguration` error for this slot only.
        val adapterResult = bidderAdapterFactory.create(
            clientBidderNetwork,
            bidSlot,
            consentConfiguration
        )
        return when (adapterResult) {
            is Either.Success -> {
                val adapter = adapterResult.value
                XMediatorLogger.info(Category.prebid) {
                    "($uuid) (pid:${partner.id}) Requesting client bid"
                }
                XMediatorLogger.debug(Category.prebid) {
                    "($uuid) (pid:${partner.id}) Requesting client bid from ${partner.name}"
                }
                // This local shadows the class-level `startTime` and times only `getBids`.
                val startTime = currentTime()

                val bidNetworkResult = adapter.getBids()

                val endTime = currentTime()
                val timeSpent = Duration.fromMilliseconds(endTime - startTime)
                val result = getPrebid(partner, bidNetworkResult)

                // Latency adds request time to init time, so a 400 ms request after 250 ms of init
                // reports 650 ms.
                ClientBidResult(
                    configuration = ClientBidConfiguration(
                        bidderId = partner.id,
                        bidderName = partner.name,
                        bidSlot = bidSlot
                    ),
                    value = result,
                    latency = Duration.fromMilliseconds(timeSpent.inMilliseconds() + initTime)
                )
            }
            is Either.Error -> {
                // No request was made, so only the init time counts as latency.
                ClientBidResult(
                    configuration = ClientBidConfiguration(
                        bidderId = partner.id,
                        bidderName = partner.name,
                        bidSlot = bidSlot
                    ),
                    value = AdapterLoadError.InvalidConfiguration.toInstanceError().error(),
                    latency = Duration.fromMilliseconds(initTime)
                )
            }
        }
    }

    // Turns the adapter's outcome into the value of a bid result and logs the result on both
    // paths.
    private fun getPrebid(
        partner: Partner,
        bidNetworkResult: Either<AdapterLoadError, BidNetwork>
    ): Either<InstanceError, Prebid> = when (bidNetworkResult) {
        is Either.Success -> {
            XMediatorLogger.info(Category.prebid) {
                val cpm = bidNetworkResult.value.ecpm
                "($uuid) (pid:${partner.id}) Success with CPM $cpm"
            }
            // The network's params are stored, and the returned key becomes the prebid's
            // `bidIdentifier`.
            val key = LocalParamsPrebidRepository.store(bidNetworkResult.value.params)
            Prebid(
                bidderPlacementId = partner.id,
                ecpm = bidNetworkResult.value.ecpm,
                bidIdentifier = key,
                adType = bidNetworkResult.value.type,
            ).success()
        }
        is Either.Error -> {
            // Adapter load errors are mapped to instance errors before being logged and returned.
            val errorResult = bidNetworkResult.error.toInstanceError()
            XMediatorLogger.info(Category.prebid) {
                "($uuid) (pid:${partner.id}) Failure with error $errorResult"
            }
            errorResult.error()
        }
    }

    // Auction time still available since this resolver was created.
    private fun getTimeLeft() = (currentTime() - startTime)
        .let { configuration.getInitParams().auctionTimeout - it }

    // Returns the initialization time in milliseconds and the wrapper's client bidder network. It
    // returns `(0, null)` when the provider fails or the network is not a `ClientBidderNetwork`.
    private suspend fun getBidderNetwork(
        partner: Partner
    ): Pair<Long, ClientBidderNetwork?> {
        when (val providerResult =
            cachingMediationNetworkWrapperProvider.get(partner.classname)) {
            is Either.Success -> {
                providerResult.value.run {
                    // The timing covers only `initIfRequired`, and the result becomes `initTime`
                    // in every latency for this partner.
                    val startTime = currentTime()
                    initIfRequired(
                        partner.toInitClientBidderPartner(),
                        application,
                        activityWeakReference
                    )
                    val endTime = currentTime()
                    val timeSpent = Duration.fromMilliseconds(endTime - startTime)
                    // Reading the property into a local lets the type check smart-cast the value
                    // that is returned.
                    val network = bidderNetwork
                    if (network is ClientBidderNetwork) {
                        // `run` is inline, so this `return` leaves `getBidderNetwork` directly.
                        return Pair(timeSpent.inMilliseconds(), network)
                    }
                }
            }
            is Either.Error -> Unit
        }
        // Reached both when the provider fails and when the network is of another type.
        return Pair(0L, null)
    }
}

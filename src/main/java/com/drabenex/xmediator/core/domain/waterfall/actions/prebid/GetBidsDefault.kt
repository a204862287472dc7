/*
 * Gathers prebid bids for one placement by running client-bidding and server-bidding resolution
 * concurrently and combining both into a BidResult. Both resolvers are built once at construction
 * and share the wrapper provider, clock, application, activity reference and uuid; only the client
 * resolver also gets the placement, bidder factory, session params, consent repository and
 * parallel flag. Each invoke reads the session partners, splits them by mode, and runs the two
 * resolvers as children of one coroutineScope, so an exception in either cancels the other and
 * propagates to the caller.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions.prebid

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.consent.CMPEnrichedConsentRepository
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.initialization.entities.PartnerMode
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.prebid.BidderAdapterFactory
import com.drabenex.xmediator.core.domain.prebid.entities.BidResult
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The constructor is private, so instances come only from create, which defaults
 * parallelComputation to true and currentTime to the wall clock.
 */
internal class GetBidsDefault private constructor(
    internal val placementId: String,
    internal val configuration: SessionParamsRepository,
    private val bidderAdapterFactory: BidderAdapterFactory,
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
    private val currentTime: () -> Long = System::currentTimeMillis,
    private val application: Application,
    private val activityWeakReference: WeakReference<Activity?>,
    private val parallelComputation: Boolean,
    internal val uuid: String
) : GetBids {

    internal val clientBidResolver = ClientBidResolver(
        placementId,
        cachingMediationNetworkWrapperProvider,
        bidderAdapterFactory,
        configuration,
        cmpEnrichedConsentRepository,
        currentTime,
        application,
        activityWeakReference,
        parallelComputation,
        uuid
    )
    internal val serverBidResolver = ServerBidResolver(
        cachingMediationNetworkWrapperProvider,
        currentTime,
        application,
        activityWeakReference,
        uuid
    )

    /**
     * Both async blocks start before either await, so awaiting the server result first does not
     * serialize the work, and coroutineScope returns only after both children finish.
     */
    override suspend operator fun invoke(): BidResult = coroutineScope {
        XMediatorLogger.info(Category.prebid) { "[$uuid] Getting bids for placement $placementId" }
        XMediatorLogger.debug(Category.prebid) { "[$uuid] Partners: ${configuration.partners}" }

        // A client partner is kept only if its bidConfig exists and has an entry keyed by this
        // placementId; the null filter runs before the non-null assertion, so that dereference
        // cannot throw. A partner whose mode is neither client nor server bidding reaches neither
        // resolver.
        val clientBidding = async {
            val clientBiddingPartners = configuration.partners
                .filter { it.mode == PartnerMode.CLIENT_BIDDING }
                .filter { it.bidConfig != null }
                .filter { it.bidConfig!!.containsKey(placementId) }

            clientBidResolver(clientBiddingPartners)
        }
        // Server partners are selected by mode alone, with no bidConfig or placement check.
        val serverBidding = async {
            serverBidResolver(configuration.partners.filter { it.mode == PartnerMode.SERVER_BIDDING })
        }

        // Server results are awaited first, then client results
        BidResult(
            serverBidding.await(),
            clientBidding.await()
        )
    }

    companion object {
        fun create(
            placementId: String,
            configuration: SessionParamsRepository,
            bidderAdapterFactory: BidderAdapterFactory,
            cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
            cmpEnrichedConsentRepository: CMPEnrichedConsentRepository,
            currentTime: () -> Long = System::currentTimeMillis,
            application: Application,
            activityWeakReference: WeakReference<Activity?>,
            parallelComputation: Boolean = true,
            uuid: String
        ) = GetBidsDefault(
            placementId,
            configuration,
            bidderAdapterFactory,
            cachingMediationNetworkWrapperProvider,
            cmpEnrichedConsentRepository,
            currentTime,
            application,
            activityWeakReference,
            parallelComputation,
            uuid
        )
    }
}

/*
 * Collects server-side bid parameters for a list of partners and reports one result per partner
 * that has a server bidder network. Each partner's network wrapper is looked up in the caching
 * provider by class name, initialized if required, and timed. Partners whose lookup fails or whose
 * bidder is not a ServerBidderNetwork are dropped. The surviving networks then create their server
 * params concurrently, and each outcome is paired with the partner's id and name in a
 * ServerBidResult.
 */
package com.drabenex.xmediator.core.domain.waterfall.actions.prebid

import android.app.Activity
import android.app.Application
import com.drabenex.xmediator.core.domain.core.Duration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.initialization.entities.Partner
import com.drabenex.xmediator.core.domain.initialization.entities.toInitPartner
import com.drabenex.xmediator.core.domain.mediation.CachingMediationNetworkWrapperProvider
import com.drabenex.xmediator.core.domain.mediation.errors.toInstanceError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBid
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidConfiguration
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidResult
import com.drabenex.xmediator.core.domain.waterfall.entities.bid.ServerBidWrapper
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.lang.ref.WeakReference
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * The currentTime clock is used only to time network initialization, and uuid appears only in log
 * messages.
 */
internal class ServerBidResolver(
    private val cachingMediationNetworkWrapperProvider: CachingMediationNetworkWrapperProvider,
    private val currentTime: () -> Long = System::currentTimeMillis,
    private val application: Application,
    private val activityWeakReference: WeakReference<Activity?>,
    private val uuid: String
) {

    suspend operator fun invoke(serverBidderPartners: List<Partner>): List<ServerBidResult> {
        return resolveServerBid(serverBidderPartners)
    }

    /**
     * Lookup and initialization in mapNotNull run one partner at a time, before any async starts;
     * only param creation runs concurrently. awaitAll returns results in wrapper order, and an
     * empty partner list yields an empty list.
     */
    private suspend fun resolveServerBid(serverBidderPartners: List<Partner>) = coroutineScope {
        serverBidderPartners
            .mapNotNull { getServerBidderNetwork(it) }
            .map { serverBidderNetworkWrapper ->
                async {

                    // A params failure keeps its original error here; only a success is wrapped in
                    // a ServerBid.
                    val serverParams = when (val params = serverBidderNetworkWrapper
                        .serverBidderNetwork
                        .createServerParams()) {
                        is Either.Error -> error(params.error)
                        is Either.Success -> success(ServerBid(params.value))
                    }

                    val serverBidConfiguration = ServerBidConfiguration(
                        serverBidderNetworkWrapper.partner.id,
                        serverBidderNetworkWrapper.partner.name
                    )

                    val result = when (serverParams) {
                        is Either.Error -> {
                            // A failure does not stop the other partners: it becomes an instance
                            // error inside this partner's result and is logged with the partner
                            // id.
                            val error = serverParams.error.toInstanceError()
                            
                            XMediatorLogger.warning(Category.prebid) { "($uuid) (pid:${serverBidderNetworkWrapper.partner.id}) Failed to get server bid params. Error: ${serverParams.error.message}" }
                            
                            Either.Error(error)
                        }
                        is Either.Success -> {
                            success(serverParams.value)
                        }
                    }

                    ServerBidResult(serverBidConfiguration, result)
                }
            }.awaitAll()
    }

    private suspend fun getServerBidderNetwork(
        serverBidderPartner: Partner
    ): ServerBidWrapper? {
        val cachedWrapper =
            cachingMediationNetworkWrapperProvider.get(serverBidderPartner.classname)

        if (cachedWrapper is Either.Success) {
            // The elapsed time covers only initIfRequired. For example, readings of 1000 and 1250
            // give an init time of 250 ms on the wrapper.
            val timeBefore = currentTime()
            val initResult = cachedWrapper.value.initIfRequired(
                serverBidderPartner.toInitPartner(),
                application,
                activityWeakReference,
            )
            val timeDiff = (currentTime() - timeBefore)
            val initInfo = Duration.fromMilliseconds(timeDiff) to initResult

            // A bidder network that is not a ServerBidderNetwork casts to null, so that partner is
            // dropped even after initialization has run.
            return (cachedWrapper.value.bidderNetwork as? ServerBidderNetwork)
                ?.let { ServerBidWrapper(serverBidderPartner, it, initInfo.first.inMilliseconds()) }
        }

        // A failed provider lookup also drops the partner, and no initialization is attempted.
        return null
    }
}

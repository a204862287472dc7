/*
 * Sits between callers and MediationNetworkProvider. The first successful lookup of a class name
 * creates a wrapper, and later lookups return that same wrapper.
 */
package com.drabenex.xmediator.core.domain.mediation

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * Keeps one wrapper per network class name, so every caller shares its initialization state. A
 * class that cannot be provided is not cached and is looked up again on the next call.
 */
internal class CachingMediationNetworkWrapperProvider(
    private val mediationNetworkProvider: MediationNetworkProvider,
    private val mediationNetworkWrapperFactory: MediationNetworkWrapperFactory,
) {
    private val wrappers = HashMap<String, MediationNetworkWrapper>()

    /**
     * Synchronized so that parallel callers, such as the partners Initialize starts at once,
     * cannot build two wrappers for the same class name.
     */
    @Synchronized
    fun get(classname: String): Either<AdapterLoadError, MediationNetworkWrapper> {
        wrappers[classname]?.let { return success(it) }
        // A provider error is returned as it is and nothing is stored.
        return when (val network = mediationNetworkProvider.get(classname)) {
            is Either.Error -> network
            is Either.Success -> success(mediationNetworkWrapperFactory.createFrom(network.value).also { wrappers[classname] = it })
        }
    }
}

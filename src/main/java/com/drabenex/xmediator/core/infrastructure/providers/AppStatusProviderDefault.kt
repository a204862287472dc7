/*
 * Builds AppStatus on demand from the process lifecycle and the stats repository.
 */
package com.drabenex.xmediator.core.infrastructure.providers

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.drabenex.xmediator.core.domain.stats.StatsRepository
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatus
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatusProvider

/**
 * The app counts as in the foreground once the process lifecycle has reached STARTED.
 */
internal class AppStatusProviderDefault(private val statsRepository: StatsRepository) : AppStatusProvider {

    /**
     * isAtLeast(STARTED) is true for STARTED and RESUMED, so an app whose last activity has
     * stopped, leaving the process at CREATED, reports foreground false. Both values are read
     * fresh on every call.
     */
    override suspend fun get(): AppStatus = AppStatus(
        foreground = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
        initializedNetworks = statsRepository.getInitializedNetworks(),
    )
}

/*
 * Keeps a banner's paused state in step with visibility. It merges app visibility with the banner
 * view's visibility and resumes the banner only while both are true, pausing it otherwise.
 */
package com.drabenex.xmediator.core.domain.banner

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class BannerLifecycleHandler(
    private val appVisibilityState: AppVisibilityState = AppVisibilityState(),
) {

    suspend fun initialize(banner: Banner) {
        // coroutineScope waits for the launched collection, so initialize suspends until the flows
        // complete or the caller is cancelled.
        coroutineScope {
            appVisibilityState.appVisibilityFlow.combine(
                banner.viewInternal!!.viewVisibilityStateFlow
            ) { isAppVisible, isViewVisible -> isAppVisible && isViewVisible }
                .distinctUntilChanged()
                .onEach { isVisible ->
                    if (isVisible) {
                        banner.resume()
                    } else {
                        banner.pause()
                    }
                }
                .launchIn(this)
        }
    }
}

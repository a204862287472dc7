/*
 * Wraps the core rewarded ad so that callers never touch it on their own thread. Every call
 * (create, load, show, destroy) is posted to the main-thread executor, and every core callback is
 * converted to DTOs and passed to the UnityRewardedListener on the background executor. create
 * must be called before the other methods, because the wrapped ad is only assigned inside create's
 * posted block. Later calls see it only if the main executor runs tasks in the order they were
 * submitted.
 */
package com.drabenex.android.xmediator.unityproxy.rewarded

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.android.xmediator.unityproxy.dto.toPrebidResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.domain.core.errors.LoadError
import com.drabenex.xmediator.core.domain.core.errors.ShowError
import com.drabenex.xmediator.core.domain.prebid.entities.PrebiddingResults
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult
import java.util.concurrent.Executor

/**
 * Both executors can be injected, which lets tests supply their own. By default they are the
 * MainThreadExecutor and BackgroundThreadExecutor objects.
 */
class Rewarded(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
) {

    /**
     * Assigned only inside create's UI-thread block. Any load, show or destroy block that runs
     * before it throws UninitializedPropertyAccessException on the executor's thread.
     */
    private lateinit var rewarded: com.drabenex.xmediator.core.delivery.Rewarded

    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        rewardedListener: UnityRewardedListener
    ) {
        // create returns right after posting the block, so the ad does not exist yet when the
        // caller continues.
        runOnUiThread {
            rewarded = com.drabenex.xmediator.core.delivery.Rewarded.create(activity, placementId, test, verbose)
            // Wrapping the caller's listener moves every callback off the thread the core ad calls
            // it on.
            rewarded.listener = BackgroundRewardedListener(rewardedListener)
        }
    }

    fun load(customProperties: CustomPropertiesDto?) {
        runOnUiThread {
            // A null DTO falls back to the core's no-argument load.
            if (customProperties != null) {
                rewarded.load(customProperties.toCustomProperties())
            } else {
                rewarded.load()
            }
        }
    }

    fun show(activity: Activity) {
        runOnUiThread { rewarded.show(activity) }
    }

    fun destroy() {
        runOnUiThread { rewarded.destroy() }
    }

    /**
     * This is fire-and-forget: the caller never waits for the block and never sees its exceptions.
     */
    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute(block)
    }

    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute(block)
    }

    /**
     * This is an inner class so that its callbacks can reach the outer class's background
     * executor.
     */
    inner class BackgroundRewardedListener(private val rewardedListener: UnityRewardedListener) :
        com.drabenex.xmediator.core.delivery.Rewarded.Listener {
        override fun onPrebiddingFinished(result: PrebiddingResults) {
            runOnBackgroundThread {
                // Each prebid result is converted one to one, so three results become an array of
                // three DTOs.
                rewardedListener.onPrebiddingFinished(result.results.map { it.toPrebidResultDto() }.toTypedArray())
            }
        }

        override fun onLoaded(loadResult: WaterfallResult) {
            runOnBackgroundThread {
                // The extras are forwarded unchanged next to the converted result.
                rewardedListener.onLoaded(LoadResultDto.from(loadResult), loadResult.extras)
            }
        }

        override fun onFailedToLoad(loadError: LoadError, loadResult: WaterfallResult?) {
            runOnBackgroundThread {
                rewardedListener.onFailedToLoad(
                    loadError.toErrorDto(),
                    loadResult?.let { LoadResultDto.from(it) })
            }
        }

        override fun onFailedToShow(showError: ShowError) {
            runOnBackgroundThread {
                rewardedListener.onFailedToShow(showError.toDto())
            }
        }

        override fun onShowed() {
            runOnBackgroundThread { rewardedListener.onShowed() }
        }

        override fun onImpression(loadResult: WaterfallResult) {
            runOnBackgroundThread { rewardedListener.onImpression(LoadResultDto.from(loadResult), loadResult.extras) }
        }

        override fun onClicked() {
            runOnBackgroundThread { rewardedListener.onClicked() }
        }

        override fun onDismissed() {
            runOnBackgroundThread { rewardedListener.onDismissed() }
        }

        override fun onEarnedReward() {
            runOnBackgroundThread { rewardedListener.onEarnedReward() }
        }
    }
}

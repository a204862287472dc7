package com.drabenex.android.xmediator.unityproxy.interstitial

import android.app.Activity
import com.drabenex.android.xmediator.unityproxy.dto.CustomPropertiesDto
import com.drabenex.android.xmediator.unityproxy.dto.LoadResultDto
import com.drabenex.android.xmediator.unityproxy.dto.toDto
import com.drabenex.android.xmediator.unityproxy.dto.toErrorDto
import com.drabenex.android.xmediator.unityproxy.dto.toPrebidResultDto
import com.drabenex.android.xmediator.unityproxy.executors.BackgroundThreadExecutor
import com.drabenex.android.xmediator.unityproxy.executors.MainThreadExecutor
import com.drabenex.xmediator.core.domain.core.errors.LoadError
import com.drabenex.xmediator.core.domain.core.errors.ShowError
import com.drabenex.xmediator.core.domain.prebid.entities.PrebiddingResults
import com.drabenex.xmediator.core.domain.waterfall.entities.result.WaterfallResult
import java.util.concurrent.Executor

/**
 * Interstitial ad.
 *
 * @param mainThreadExecutor Executor to guaranty that the instance methods are fired on the main thread (UI Thread)
 * @param backgroundThreadExecutor Executor to guaranty that the [UnityInterstitialListener] listener methods are fired in background thread
 */
class Interstitial(
    private val mainThreadExecutor: Executor = MainThreadExecutor,
    private val backgroundThreadExecutor: Executor = BackgroundThreadExecutor
) {

    /**
     * Assigned only inside the block that create posts to mainThreadExecutor. If load, show or
     * destroy runs before that block, it throws UninitializedPropertyAccessException on the main
     * thread.
     */
    private lateinit var interstitial: com.drabenex.xmediator.core.delivery.Interstitial

    /**
     * Creates an interstitial ad object for a specific placement identifier.
     *
     * @param activity: Activity context to be used to load the view
     * @param placementId: [String] Ad Placement Identifier
     * @param test: [Boolean] Indicates if this is an ad in test mode or live mode
     * @param verbose: [Boolean] Indicates if the verbose log (sdk logs) should be shown
     * @param interstitialListener: [UnityInterstitialListener] listener to receive interstitial callbacks
     */
    fun create(
        activity: Activity,
        placementId: String,
        test: Boolean,
        verbose: Boolean,
        interstitialListener: UnityInterstitialListener
    ) {
        // create returns before the ad exists, because the work is only queued here. Calling
        // create again replaces the previous instance without destroying it.
        runOnUiThread {
            interstitial = com.drabenex.xmediator.core.delivery.Interstitial.create(
                activity,
                placementId,
                test,
                verbose
            )
            // Callbacks reach interstitialListener only through this wrapper, so each one is
            // posted to backgroundThreadExecutor.
            interstitial.listener = BackgroundInterstitialListener(interstitialListener)
        }
    }

    /**
     * Load the ad.
     */
    fun load(customProperties: CustomPropertiesDto?) {
        runOnUiThread {
            // A null customProperties uses the no-argument load rather than an empty property set.
            if (customProperties == null) interstitial.load() else interstitial.load(
                customProperties.toCustomProperties()
            )
        }
    }

    /**
     * Show ad on the screen.
     */
    fun show(activity: Activity) {
        runOnUiThread {
            interstitial.show(activity)
        }
    }

    /**
     * Destroy the interstitial ad.
     */
    fun destroy() {
        runOnUiThread {
            interstitial.destroy()
        }
    }

    private fun runOnUiThread(block: () -> Unit) {
        mainThreadExecutor.execute { block() }
    }

    /**
     * Each listener callback goes through here, so the Unity side never runs on the main thread.
     */
    private fun runOnBackgroundThread(block: () -> Unit) {
        backgroundThreadExecutor.execute { block() }
    }


    /**
     * Inner so that every callback can reach the outer runOnBackgroundThread. The Unity listener
     * is never called on the thread the core SDK uses, and the DTO conversion happens on the
     * background executor too.
     */
    internal inner class BackgroundInterstitialListener(
        private val interstitialListener: UnityInterstitialListener
    ) : com.drabenex.xmediator.core.delivery.Interstitial.Listener {

        /**
         * Invoked when prebidding finishes.
         */
        override fun onPrebiddingFinished(result: PrebiddingResults) {
            runOnBackgroundThread {
                // Each prebid result becomes one DTO, in the same order. An empty results list
                // gives an empty array.
                interstitialListener.onPrebiddingFinished(result.results.map { it.toPrebidResultDto() }
                    .toTypedArray())
            }
        }

        /**
         * Invoked when an ad is loaded.
         */
        override fun onLoaded(loadResult: WaterfallResult) {
            runOnBackgroundThread {
                interstitialListener.onLoaded(LoadResultDto.from(loadResult), loadResult.extras)
            }
        }

        /**
         * Invoked when an ad is failed to load.
         */
        override fun onFailedToLoad(loadError: LoadError, loadResult: WaterfallResult?) {
            runOnBackgroundThread {
                interstitialListener.onFailedToLoad(
                    loadError.toErrorDto(),
                    loadResult?.let { LoadResultDto.from(it) }
                )
            }
        }

        /**
         * Invoked when an ad is failed to show.
         */
        override fun onFailedToShow(showError: ShowError) {
            runOnBackgroundThread {
                interstitialListener.onFailedToShow(showError.toDto())
            }
        }

        /**
         * Invoked when an ad is successfully shown on the screen.
         */
        override fun onShowed() {
            runOnBackgroundThread {
                interstitialListener.onShowed()
            }
        }

        /**
         * Invoked when an ad is successfully shown in the impression on the screen.
         */
        override fun onImpression(loadResult: WaterfallResult) {
            runOnBackgroundThread {
                interstitialListener.onImpression(LoadResultDto.from(loadResult), loadResult.extras)
            }
        }

        /**
         * Invoked when an ad is clicked, for example opening the actual advertisement link.
         */
        override fun onClicked() {
            runOnBackgroundThread {
                interstitialListener.onClicked()
            }
        }

        /**
         * Invoked when an ad is closed.
         */
        override fun onDismissed() {
            runOnBackgroundThread {
                interstitialListener.onDismissed()
            }
        }
    }
}

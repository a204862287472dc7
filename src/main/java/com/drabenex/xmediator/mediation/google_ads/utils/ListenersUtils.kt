/*
 * Forwards ad lifecycle events from the Google adapters to the mediation listeners for loading,
 * showing and rewards, and turns Google SDK results into log messages. Each notify helper calls
 * its listener through a safe call; when the listener is null the call is skipped and the elvis
 * branch logs a warning instead. The message builders flatten ResponseInfo text onto one line so
 * each log entry stays single-line.
 */
package com.drabenex.xmediator.mediation.google_ads.utils

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.mediation.adapters.Loadable
import com.drabenex.xmediator.core.domain.mediation.adapters.Showable
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.google_ads.GoogleLoadParams
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.ResponseInfo

/**
 * creativeId defaults to null and is passed to onLoaded unchanged.
 */
fun Loadable.notifyOnLoadedOrLog(
    creativeId: String? = null,
    logger: GoogleLogger
) {
    loadListener?.onLoaded(creativeId) ?: logListenerNotPresent(logger, "onLoaded")
}

fun Loadable.notifyOnFailedToLoadOrLog(adapterLoadError: AdapterLoadError, logger: GoogleLogger) {
    loadListener?.onFailedToLoad(adapterLoadError) ?: logListenerNotPresent(logger, "onFailedToLoad")
}

fun Showable.notifyOnFailedToShowOrLog(showError: AdapterShowError, logger: GoogleLogger) {
    showListener?.onFailedToShow(showError) ?: logListenerNotPresent(logger, "onFailedToShow")
}

fun Showable.notifyOnShowedOrLog(logger: GoogleLogger) {
    showListener?.onShowed() ?: logListenerNotPresent(logger, "onShowed")
}

/**
 * Same pattern as the Showable overload, applied to BannerAdapter's own showListener.
 */
fun BannerAdapter.notifyOnShowedOrLog(logger: GoogleLogger) {
    showListener?.onShowed() ?: logListenerNotPresent(logger, "onShowed")
}

fun Showable.notifyOnNetworkImpressionOrLog(logger: GoogleLogger) {
    showListener?.onNetworkImpression() ?: logListenerNotPresent(logger, "onNetworkImpression")
}

fun BannerAdapter.notifyOnNetworkImpressionOrLog(logger: GoogleLogger) {
    showListener?.onNetworkImpression() ?: logListenerNotPresent(logger, "onNetworkImpression")
}

fun Showable.notifyOnClickedOrLog(logger: GoogleLogger) {
    showListener?.onClicked() ?: logListenerNotPresent(logger, "onClicked")
}

fun BannerAdapter.notifyOnClickedOrLog(logger: GoogleLogger) {
    showListener?.onClicked() ?: logListenerNotPresent(logger, "onClicked")
}

fun Showable.notifyOnDismissedOrLog(logger: GoogleLogger) {
    showListener?.onDismissed() ?: logListenerNotPresent(logger, "onDismissed")
}

fun BannerAdapter.notifyOnDismissedOrLog(logger: GoogleLogger) {
    showListener?.onDismissed() ?: logListenerNotPresent(logger, "onDismissed")
}

/**
 * Reward events go to rewardListener, which is separate from showListener.
 */
fun RewardedAdapter.notifyOnEarnRewardOrLog(logger: GoogleLogger) {
    rewardListener?.onEarnReward() ?: logListenerNotPresent(logger, "onEarnReward")
}

/**
 * Splits on newlines, trims each piece and joins with no separator, so "a\n  b\n" becomes "ab";
 * text on adjacent lines runs together with no space.
 */
fun ResponseInfo.toSingleLineString() = toString().splitToSequence('\n')
    .map(String::trim)
    .joinToString(separator = "")

/**
 * A null responseInfo makes the template print "responseInfo null".
 */
fun buildOnAdLoadedMessage(responseInfo: ResponseInfo?) =
    "onAdLoaded: responseInfo ${responseInfo?.toSingleLineString()}"

fun buildAdFailedToLoadMessage(
    adError: LoadAdError,
    googleLoadParams: GoogleLoadParams
) = buildString {
    append("onAdFailedToLoad: ")
    append(adError.code)
    append(" ")
    append(adError.message)
    append(" - cause ")
    // When there is no cause, the null message is appended as the text "null", so every field
    // keeps its label.
    append(adError.cause?.message)
    append(" - domain ")
    append(adError.domain)
    append(" - responseInfo ")
    append(adError.responseInfo?.toSingleLineString())
    // Targeting is appended only when it is set, so this message has no trailing null for it.
    if (googleLoadParams.customTargeting != null) {
        append(" - targeting ${googleLoadParams.customTargeting}")
    }
}

/**
 * Same layout as the load-failure message, but without responseInfo or targeting.
 */
fun buildOnAdFailedToShowFullScreenContentMessage(adError: AdError) = buildString {
    append("onAdFailedToShowFullScreenContent: ")
    append(adError.code)
    append(" ")
    append(adError.message)
    append(" - cause ")
    append(adError.cause?.message)
    append(" - domain ")
    append(adError.domain)
}

private fun logListenerNotPresent(logger: GoogleLogger, callbackName: String) {
    // The warning names the callback that could not be delivered.
    logger.warning { "Could not notify $callbackName. Listener not present." }
}

/*
 * Gives both Ad Manager adapters the same failed-load message builder, fed with the error and the
 * adapter's load params.
 */
package com.drabenex.xmediator.mediation.google_ads.dfp

import com.drabenex.xmediator.mediation.google_ads.utils.buildAdFailedToLoadMessage
import com.google.android.gms.ads.LoadAdError

// The failed-load message for logging, with the adapter's targeting.
internal fun LoadAdError.toLoggingType(adapter: GoogleAdManagerInterstitialAdapter) =
    buildAdFailedToLoadMessage(this, adapter.loadParams)

/**
 * Rewarded counterpart of the interstitial overload above.
 */
internal fun LoadAdError.toLoggingType(adapter: GoogleAdManagerRewardedAdapter) =
    buildAdFailedToLoadMessage(this, adapter.loadParams)

/*
 * Extends the Ad Manager request builder with custom targeting and consent; both return the same
 * builder, so the calls chain.
 */
package com.drabenex.xmediator.mediation.google_ads

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.mediation.admob.AdMobExtras
import java.lang.ref.WeakReference

/**
 * A null map adds nothing; each entry becomes one targeting key/value.
 */
fun AdManagerAdRequest.Builder.addCustomTargeting(customTargeting: Map<String, String>?): AdManagerAdRequest.Builder =
    apply { customTargeting?.forEach { (key, value) -> addCustomTargeting(key, value) } }

/**
 * Without user consent only non-personalized ads are asked for ("npa"). Do-not-sell sets Google's
 * restricted data processing flag ("gad_rdp") in the app's default preferences, which needs the
 * activity; an unstated flag changes nothing.
 */
fun AdManagerAdRequest.Builder.addConsent(
    activityWeakReference: WeakReference<Activity>,
    consentConfiguration: ConsentConfiguration
): AdManagerAdRequest.Builder = apply {
    // Compared with false, so a null (unknown) consent leaves requests personalized.
    if (consentConfiguration.hasUserConsent == false) {
        addNetworkExtras(AdMobExtras(Bundle().apply { putString("npa", "1") }))
    }
    val doNotSell = consentConfiguration.doNotSell ?: return@apply
    // If the activity has been collected, nothing is written; apply() saves the edit
    // asynchronously.
    activityWeakReference.get()?.let { activity ->
        activity.getSharedPreferences("${activity.packageName}_preferences", Context.MODE_PRIVATE)
            .edit().putInt("gad_rdp", if (doNotSell) 1 else 0).apply()
    }
}

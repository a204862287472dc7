// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): extra parameters for Google's own network (e.g. "npa" for non-personalized ads).
package com.google.android.gms.ads.mediation.admob;

import android.os.Bundle;
import com.google.android.gms.ads.mediation.NetworkExtras;

/**
 * Lacks Google's getExtras accessor.
 */
public final class AdMobExtras implements NetworkExtras {
    private final Bundle extras;

    public AdMobExtras(Bundle extras) {
        this.extras = extras;
    }
}

// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): a loaded interstitial.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import com.google.android.gms.ads.FullScreenAd;

public abstract class InterstitialAd extends FullScreenAd {
    /**
     * The activity is ignored, unlike Google's.
     */
    public void show(Activity activity) {
        showAd(null);
    }
}

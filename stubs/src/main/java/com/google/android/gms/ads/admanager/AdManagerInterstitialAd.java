// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an Ad Manager interstitial.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdManagerInterstitialAd extends InterstitialAd {
    private AdManagerInterstitialAd() {}

    /** Fills unless the ad unit id contains "nofill". */
    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            InterstitialAdLoadCallback callback) {
        // The request is ignored; Google's loader sends it and takes an
        // AdManagerInterstitialAdLoadCallback.
        FullScreenAd.requestFill(adUnitId, () -> callback.onAdLoaded(new AdManagerInterstitialAd()),
                callback::onAdFailedToLoad);
    }
}

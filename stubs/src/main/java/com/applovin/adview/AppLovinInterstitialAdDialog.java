// Stand-in for the AppLovin Android SDK (com.applovin.adview): shows one interstitial ad.
package com.applovin.adview;

import android.os.Handler;
import android.os.Looper;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAd shownAd;

    AppLovinInterstitialAdDialog() {}

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    /** Displayed, then hidden in a later main-looper turn (so a click can come between). */
    public void showAndRender(AppLovinAd ad) {
        shownAd = ad;
        AppLovinInterstitialAd.lastShown = this;
        post(() -> {
            if (displayListener != null) displayListener.adDisplayed(ad);
            post(() -> {
                // Hidden on the next turn with no user action; AppLovin hides the ad only when the
                // user closes it.
                if (displayListener != null) displayListener.adHidden(ad);
            });
        });
    }

    void click() {
        post(() -> {
            if (clickListener != null) clickListener.adClicked(shownAd);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

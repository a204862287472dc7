// Stand-in for the AppLovin Android SDK (com.applovin.adview): creates interstitial dialogs.
package com.applovin.adview;

import android.content.Context;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {
    static AppLovinInterstitialAdDialog lastShown;

    private AppLovinInterstitialAd() {}

    /**
     * Both arguments are unused here, whereas AppLovin's dialog uses them.
     */
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog();
    }

    /** Test hook: a click on the last shown interstitial. */
    public static void simulateClick() {
        AppLovinInterstitialAdDialog dialog = lastShown;
        if (dialog != null) dialog.click();
    }
}

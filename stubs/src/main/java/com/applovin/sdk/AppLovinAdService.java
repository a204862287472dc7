// Stand-in for the AppLovin Android SDK (com.applovin.sdk): ad loading by zone.
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public class AppLovinAdService {
    /** AppLovin's no-fill error code. */
    static final int NO_FILL = 204;

    AppLovinAdService() {}

    /** Fills on the main looper unless the zone id contains "nofill". */
    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (zoneId == null || zoneId.contains("nofill")) listener.failedToReceiveAd(NO_FILL);
            else listener.adReceived(new AppLovinAd() {});
        });
    }
}

// Stand-in for the AdColony Android SDK (com.adcolony.sdk): only what the XMediator adapters call.
package com.adcolony.sdk;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

public final class AdColony {
    private static Application application;
    private static AdColonyRewardListener rewardListener;

    private AdColony() {}

    /** Fails (false) without an application or app id; a later call replaces the earlier setup. */
    public static boolean configure(Application app, AdColonyAppOptions options, String appId, String... zoneIds) {
        // The options and zone ids are ignored here, unlike AdColony, which applies the options
        // and sets up the given zones.
        if (app == null || appId == null || appId.isEmpty()) return false;
        application = app;
        return true;
    }

    /** Fills on the main looper unless not configured or the zone id contains "nofill". */
    public static boolean requestInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        boolean fills = fills(zoneId);
        post(() -> {
            if (fills) listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
            else listener.onRequestNotFilled(new AdColonyZone());
        });
        return fills;
    }

    public static boolean requestAdView(String zoneId, AdColonyAdViewListener listener, AdColonyAdSize size) {
        boolean fills = fills(zoneId);
        post(() -> {
            if (fills) listener.onRequestFilled(new AdColonyAdView(application, size, listener));
            else listener.onRequestNotFilled(new AdColonyZone());
        });
        return fills;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }

    private static boolean fills(String zoneId) {
        // Fill depends only on this name test, whereas AdColony asks its servers for an ad.
        return application != null && zoneId != null && !zoneId.contains("nofill");
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

// Stand-in for the AppLovin Android SDK (com.applovin.adview): a rewarded ad for one zone.
package com.applovin.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
    private static AppLovinIncentivizedInterstitial lastShown;

    private final String zoneId;
    private final AppLovinSdk sdk;
    private AppLovinAd ad;
    private AppLovinAd shownAd;
    private AppLovinAdClickListener clickListener;

    private AppLovinIncentivizedInterstitial(String zoneId, AppLovinSdk sdk) {
        this.zoneId = zoneId;
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId, sdk);
    }

    public void preload(AppLovinAdLoadListener listener) {
        sdk.getAdService().loadNextAdForZoneId(zoneId, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd received) {
                ad = received;
                if (listener != null) listener.adReceived(received);
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (listener != null) listener.failedToReceiveAd(errorCode);
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return ad != null;
    }

    /**
     * Uses up the loaded ad: displayed and playback began, then in a later main-looper turn (so a
     * click can come between) playback fully ended, reward verified and hidden. No ad: nothing.
     */
    public void show(Activity activity, AppLovinAdRewardListener rewardListener,
                     AppLovinAdVideoPlaybackListener playbackListener,
                     AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        AppLovinAd shown = ad;
        if (shown == null) return;
        ad = null;
        shownAd = shown;
        this.clickListener = clickListener;
        lastShown = this;
        post(() -> {
            if (displayListener != null) displayListener.adDisplayed(shown);
            if (playbackListener != null) playbackListener.videoPlaybackBegan(shown);
            post(() -> {
                // Playback always ends at 100 percent and fully watched, and the reward is
                // verified with an empty response map, all without any user action. In AppLovin,
                // these callbacks follow what the user actually watches and what the server
                // validates.
                if (playbackListener != null) playbackListener.videoPlaybackEnded(shown, 100.0, true);
                if (rewardListener != null) rewardListener.userRewardVerified(shown, new HashMap<>());
                if (displayListener != null) displayListener.adHidden(shown);
            });
        });
    }

    /** Test hook: a click on the last shown rewarded ad. */
    public static void simulateClick() {
        AppLovinIncentivizedInterstitial shown = lastShown;
        if (shown != null) post(() -> {
            if (shown.clickListener != null) shown.clickListener.adClicked(shown.shownAd);
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

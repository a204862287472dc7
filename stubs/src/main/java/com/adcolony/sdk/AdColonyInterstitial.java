// Stand-in for the AdColony Android SDK (com.adcolony.sdk): a filled fullscreen ad.
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private static AdColonyInterstitial lastShown;

    private final String zoneId;
    private AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    /** A shown ad can not be shown again. */
    public boolean isExpired() {
        return shown;
    }

    public boolean setListener(AdColonyInterstitialListener listener) {
        this.listener = listener;
        return true;
    }

    /** Opened, then (in a later main-looper turn, so a click can come between) reward and closed. */
    public boolean show() {
        if (shown) return false;
        shown = true;
        lastShown = this;
        AdColony.post(() -> {
            if (listener != null) listener.onOpened(this);
            AdColony.post(() -> {
                AdColonyRewardListener rewardListener = AdColony.getRewardListener();
                // Every shown ad rewards with success here, whether or not its zone is rewarded.
                // AdColony rewards only from zones set up as rewarded.
                if (rewardListener != null) rewardListener.onReward(new AdColonyReward(zoneId, true));
                if (listener != null) listener.onClosed(this);
            });
        });
        return true;
    }

    /** Test hook: a click on the last shown interstitial. */
    public static void simulateClick() {
        AdColonyInterstitial ad = lastShown;
        if (ad != null) AdColony.post(() -> {
            if (ad.listener != null) ad.listener.onClicked(ad);
        });
    }
}

// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): a loaded rewarded ad.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

public class RewardedAd extends FullScreenAd {
    private RewardedAd() {}

    /** Fills unless the ad unit id contains "nofill". */
    public static void load(Context context, String adUnitId, AdManagerAdRequest request,
                            RewardedAdLoadCallback callback) {
        FullScreenAd.requestFill(adUnitId, () -> callback.onAdLoaded(new RewardedAd()), callback::onAdFailedToLoad);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // The activity is ignored and the reward item has no type or amount, unlike Google's.
        showAd(() -> listener.onUserEarnedReward(new RewardItem() {}));
    }
}

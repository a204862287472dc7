// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): what the fullscreen formats share: one show, reported on the main looper.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
    private static FullScreenAd lastShown;

    private FullScreenContentCallback callback;
    private boolean shown;

    public FullScreenContentCallback getFullScreenContentCallback() {
        return callback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Showed and impression, then in a later main-looper turn (so a click can come between) the
     * reward, if any, and dismissed. A second show fails with Google's "ad reused" error.
     */
    protected void showAd(Runnable reward) {
        if (shown) {
            post(() -> {
                if (callback != null) callback.onAdFailedToShowFullScreenContent(
                        new AdError(1, "The ad has already been shown.", "com.google.android.gms.ads"));
            });
            return;
        }
        shown = true;
        lastShown = this;
        // Dismissal follows on its own here, while with Google's SDK it waits for the user to
        // close the ad.
        post(() -> {
            if (callback != null) callback.onAdShowedFullScreenContent();
            if (callback != null) callback.onAdImpression();
            post(() -> {
                if (reward != null) reward.run();
                if (callback != null) callback.onAdDismissedFullScreenContent();
            });
        });
    }

    /** Test hook: a click on the last shown fullscreen ad. */
    public static void simulateClick() {
        FullScreenAd ad = lastShown;
        if (ad != null) post(() -> {
            if (ad.callback != null) ad.callback.onAdClicked();
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Fills unless the ad unit id contains "nofill"; the outcome is given on the main looper. */
    protected static void requestFill(String adUnitId, Runnable onFill, java.util.function.Consumer<LoadAdError> onFail) {
        post(() -> {
            if (adUnitId != null && !adUnitId.contains("nofill")) onFill.run();
            else onFail.accept(new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill.",
                    "com.google.android.gms.ads", null, new ResponseInfo(adUnitId)));
        });
    }
}

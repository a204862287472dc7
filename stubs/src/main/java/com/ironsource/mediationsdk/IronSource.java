// Stand-in for the IronSource mediation SDK (demand-only mode): init, bidding token, load and show of
// interstitial and rewarded instances. An instance id containing "nofill" fails to fill; callbacks
// arrive on the main looper. simulateInterstitialClick/simulateRewardedVideoClick report a click.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class IronSource {
    /**
     * Lists two units; the SDK's AD_UNIT also has banner and others.
     */
    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<AD_UNIT> initializedUnits = EnumSet.noneOf(AD_UNIT.class);
    private static final Set<String> readyInterstitials = ConcurrentHashMap.newKeySet();
    private static final Set<String> readyRewardedVideos = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> metaData = new ConcurrentHashMap<>();
    private static volatile String appKey;
    private static volatile String biddingToken;
    private static volatile String mediationType;
    private static volatile Boolean consent;
    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile ISDemandOnlyRewardedVideoListener rewardedVideoListener;

    private IronSource() {}

    public static void setMediationType(String type) { mediationType = type; }

    public static void setConsent(boolean hasConsent) { consent = hasConsent; }

    /** Lets a test see the consent the adapters applied. */
    public static Boolean getConsent() { return consent; }

    public static void setMetaData(String key, String value) { metaData.put(key, value); }

    public static String getMetaData(String key) { return metaData.get(key); }

    /**
     * Records the key and units only; the SDK initializes its networks here.
     */
    public static synchronized void initISDemandOnly(Context context, String key, AD_UNIT... adUnits) {
        appKey = key;
        initializedUnits.addAll(Arrays.asList(adUnits));
        if (biddingToken == null) biddingToken = UUID.randomUUID().toString();
    }

    /** The bidding token sent to the server as buyer_uid; null until initISDemandOnly was called. */
    public static String getISDemandOnlyBiddingData() { return appKey == null ? null : biddingToken; }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    // Interstitial

    public static void loadISDemandOnlyInterstitial(Activity activity, String instanceId) {
        loadInterstitial(instanceId);
    }

    /**
     * The adm payload is ignored; the SDK loads the ad from it.
     */
    public static void loadISDemandOnlyInterstitialWithAdm(Activity activity, String instanceId, String adm) {
        loadInterstitial(instanceId);
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    public static void showISDemandOnlyInterstitial(String instanceId) {
        main.post(() -> {
            ISDemandOnlyInterstitialListener l = interstitialListener;
            if (l == null) return;
            if (!readyInterstitials.remove(instanceId)) {
                l.onInterstitialAdShowFailed(instanceId, noAds());
                return;
            }
            // Opened and closed come in one turn here; the SDK waits for the user to close the ad.
            l.onInterstitialAdOpened(instanceId);
            l.onInterstitialAdClosed(instanceId);
        });
    }

    public static void simulateInterstitialClick(String instanceId) {
        main.post(() -> {
            ISDemandOnlyInterstitialListener l = interstitialListener;
            if (l != null) l.onInterstitialAdClicked(instanceId);
        });
    }

    private static void loadInterstitial(String instanceId) {
        IronSourceError error = loadError(AD_UNIT.INTERSTITIAL, instanceId);
        if (error == null) readyInterstitials.add(instanceId);
        main.post(() -> {
            ISDemandOnlyInterstitialListener l = interstitialListener;
            if (l == null) return;
            if (error == null) l.onInterstitialAdReady(instanceId);
            else l.onInterstitialAdLoadFailed(instanceId, error);
        });
    }

    // Rewarded video

    public static void loadISDemandOnlyRewardedVideo(Activity activity, String instanceId) {
        loadRewardedVideo(instanceId);
    }

    public static void loadISDemandOnlyRewardedVideoWithAdm(Activity activity, String instanceId, String adm) {
        loadRewardedVideo(instanceId);
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyRewardedVideos.contains(instanceId);
    }

    public static void showISDemandOnlyRewardedVideo(String instanceId) {
        main.post(() -> {
            ISDemandOnlyRewardedVideoListener l = rewardedVideoListener;
            if (l == null) return;
            if (!readyRewardedVideos.remove(instanceId)) {
                l.onRewardedVideoAdShowFailed(instanceId, noAds());
                return;
            }
            // Opened, rewarded and closed come in one turn here; the SDK waits for the video and
            // the user's close.
            l.onRewardedVideoAdOpened(instanceId);
            l.onRewardedVideoAdRewarded(instanceId);
            l.onRewardedVideoAdClosed(instanceId);
        });
    }

    public static void simulateRewardedVideoClick(String instanceId) {
        main.post(() -> {
            ISDemandOnlyRewardedVideoListener l = rewardedVideoListener;
            if (l != null) l.onRewardedVideoAdClicked(instanceId);
        });
    }

    private static void loadRewardedVideo(String instanceId) {
        IronSourceError error = loadError(AD_UNIT.REWARDED_VIDEO, instanceId);
        if (error == null) readyRewardedVideos.add(instanceId);
        main.post(() -> {
            ISDemandOnlyRewardedVideoListener l = rewardedVideoListener;
            if (l == null) return;
            if (error == null) l.onRewardedVideoAdLoadSuccess(instanceId);
            else l.onRewardedVideoAdLoadFailed(instanceId, error);
        });
    }

    private static synchronized IronSourceError loadError(AD_UNIT unit, String instanceId) {
        if (!initializedUnits.contains(unit)) {
            return new IronSourceError(IronSourceError.ERROR_CODE_INIT_FAILED, "Init failed: " + unit + " not initialized");
        }
        if (instanceId.contains("nofill")) return noAds();
        return null;
    }

    private static IronSourceError noAds() {
        return new IronSourceError(IronSourceError.ERROR_CODE_NO_ADS_TO_SHOW, "No ads to show");
    }
}

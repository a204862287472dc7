// Stand-in for the Unity Ads SDK: initialize, load and show of fullscreen placements. A placement id
// containing "nofill" fails to fill; callbacks arrive on the main looper. simulateClick reports a
// click on the last ad shown for a placement.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class UnityAds {
    /**
     * These enums list fewer constants than Unity's, which also has INTERNAL_ERROR and the SKIPPED
     * completion state.
     */
    public enum UnityAdsInitializationError { INVALID_ARGUMENT }

    public enum UnityAdsLoadError { INITIALIZE_FAILED, NO_FILL }

    public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY }

    public enum UnityAdsShowCompletionState { COMPLETED }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> loadedPlacements = ConcurrentHashMap.newKeySet();
    private static final Map<String, IUnityAdsShowListener> shownListeners = new ConcurrentHashMap<>();
    private static volatile boolean initialized;
    private static volatile boolean debugMode;

    private UnityAds() {}

    public static boolean isInitialized() { return initialized; }

    /**
     * Only stored; Unity's turns on debug logging.
     */
    public static void setDebugMode(boolean enabled) { debugMode = enabled; }

    /**
     * testMode is ignored here, while Unity's serves test ads with it.
     */
    public static void initialize(Context context, String gameId, boolean testMode, IUnityAdsInitializationListener listener) {
        boolean valid = context != null && gameId != null && !gameId.trim().isEmpty();
        main.post(() -> {
            if (valid) initialized = true;
            if (listener == null) return;
            if (valid) listener.onInitializationComplete();
            else listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "Invalid game id: " + gameId);
        });
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        main.post(() -> {
            if (!initialized) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Unity Ads is not initialized");
            } else if (placementId.contains("nofill")) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No fill for placement " + placementId);
            } else {
                loadedPlacements.add(placementId);
                listener.onUnityAdsAdLoaded(placementId);
            }
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        main.post(() -> {
            if (!initialized) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "Unity Ads is not initialized");
            } else if (!loadedPlacements.remove(placementId)) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement " + placementId + " is not loaded");
            } else {
                shownListeners.put(placementId, listener);
                listener.onUnityAdsShowStart(placementId);
                listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
            }
        });
    }

    public static void simulateClick(String placementId) {
        main.post(() -> {
            IUnityAdsShowListener listener = shownListeners.get(placementId);
            if (listener != null) listener.onUnityAdsShowClick(placementId);
        });
    }
}

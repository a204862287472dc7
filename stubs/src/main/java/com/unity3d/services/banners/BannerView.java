// Stand-in for the Unity Ads SDK: a banner view for one placement. A placement id containing
// "nofill" fails to fill; callbacks arrive on the main looper. simulateClick reports a click.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.unity3d.ads.UnityAds;

public class BannerView extends RelativeLayout {
    public interface IListener {
        void onBannerLoaded(BannerView bannerAdView);

        void onBannerClick(BannerView bannerAdView);

        void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo);

        void onBannerLeftApplication(BannerView bannerView);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final UnityBannerSize size;
    private IListener listener;
    private boolean destroyed;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
        // The size is stored only and nothing is drawn, while Unity's banner shows the ad at that
        // size.
        this.size = size;
    }

    public void setListener(IListener listener) { this.listener = listener; }

    public void load() {
        main.post(() -> {
            IListener l = listener;
            if (l == null || destroyed) return;
            if (!UnityAds.isInitialized()) {
                l.onBannerFailedToLoad(this, new BannerErrorInfo("Unity Ads is not initialized", BannerErrorInfo.BannerErrorCode.NATIVE_ERROR));
            } else if (placementId.contains("nofill")) {
                l.onBannerFailedToLoad(this, new BannerErrorInfo("No fill for placement " + placementId, BannerErrorInfo.BannerErrorCode.NO_FILL));
            } else {
                l.onBannerLoaded(this);
            }
        });
    }

    public void simulateClick() {
        main.post(() -> {
            IListener l = listener;
            if (l != null && !destroyed) {
                l.onBannerClick(this);
                l.onBannerLeftApplication(this);
            }
        });
    }

    /**
     * Only marks the view and drops its listener, whereas Unity's destroy also releases the
     * banner.
     */
    public void destroy() {
        destroyed = true;
        listener = null;
    }
}

// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): an Ad Manager ad request.
package com.google.android.gms.ads.admanager;

import com.google.android.gms.ads.mediation.NetworkExtras;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Offers no getters for what it stores, unlike Google's request, which exposes getCustomTargeting
 * and more.
 */
public class AdManagerAdRequest {
    private final Map<String, String> customTargeting;
    private final String requestAgent;
    private final List<NetworkExtras> networkExtras;

    private AdManagerAdRequest(Builder builder) {
        customTargeting = Collections.unmodifiableMap(new HashMap<>(builder.customTargeting));
        requestAgent = builder.requestAgent;
        networkExtras = Collections.unmodifiableList(new ArrayList<>(builder.networkExtras));
    }

    public static class Builder {
        private final Map<String, String> customTargeting = new HashMap<>();
        private String requestAgent;
        private final List<NetworkExtras> networkExtras = new ArrayList<>();

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.put(key, value);
            return this;
        }

        public Builder setRequestAgent(String requestAgent) {
            this.requestAgent = requestAgent;
            return this;
        }

        public Builder addNetworkExtras(NetworkExtras extras) {
            networkExtras.add(extras);
            return this;
        }

        public AdManagerAdRequest build() {
            return new AdManagerAdRequest(this);
        }
    }
}

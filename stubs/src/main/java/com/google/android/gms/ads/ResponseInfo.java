// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): what answered an ad request.
package com.google.android.gms.ads;

import java.util.UUID;

public class ResponseInfo {
    /**
     * A random id per object; Google's comes from the ad response.
     */
    private final String responseId = UUID.randomUUID().toString();
    private final String adUnitId;

    public ResponseInfo(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String toString() {
        return "{\n  \"Response ID\": \"" + responseId + "\",\n  \"Ad Unit ID\": \"" + adUnitId + "\"\n}";
    }
}

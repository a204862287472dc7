// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): a failed load, with the response info of the request.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /** Google's no-fill error code. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final ResponseInfo responseInfo;

    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain, cause);
        this.responseInfo = responseInfo;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }
}

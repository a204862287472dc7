// Stand-in for the Unity Ads SDK: banner load error.
package com.unity3d.services.banners;

public class BannerErrorInfo {
    /**
     * Unity's enum also has UNKNOWN and WEBVIEW_ERROR.
     */
    public enum BannerErrorCode { NATIVE_ERROR, NO_FILL }

    public final BannerErrorCode errorCode;
    public final String errorMessage;

    public BannerErrorInfo(String errorMessage, BannerErrorCode errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }
}

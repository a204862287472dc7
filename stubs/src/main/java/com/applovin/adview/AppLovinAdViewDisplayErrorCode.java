// Stand-in for the AppLovin Android SDK (com.applovin.adview): why an ad view could not display.
package com.applovin.adview;

public enum AppLovinAdViewDisplayErrorCode {
    UNSPECIFIED
}

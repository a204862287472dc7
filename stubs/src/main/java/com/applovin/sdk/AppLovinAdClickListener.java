// Stand-in for the AppLovin Android SDK (com.applovin.sdk): click callback.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}

// Stand-in for the AppLovin Android SDK (com.applovin.sdk): settings given to AppLovinSdk.getInstance.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkSettings {
    private boolean verboseLogging;

    public AppLovinSdkSettings(Context context) {}

    /**
     * Stored only; the real SDK turns on verbose logs.
     */
    public void setVerboseLogging(boolean enabled) {
        verboseLogging = enabled;
    }
}

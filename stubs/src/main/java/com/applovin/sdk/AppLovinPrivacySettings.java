// Stand-in for the AppLovin Android SDK (com.applovin.sdk): privacy flags, kept for the process.
package com.applovin.sdk;

import android.content.Context;

/**
 * Setters only store the flag; the SDK also has getters.
 */
public final class AppLovinPrivacySettings {
    private static Boolean hasUserConsent;
    private static Boolean doNotSell;

    private AppLovinPrivacySettings() {}

    public static void setHasUserConsent(boolean consent, Context context) {
        hasUserConsent = consent;
    }

    public static void setDoNotSell(boolean value, Context context) {
        doNotSell = value;
    }
}

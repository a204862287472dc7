// Stand-in for the AppLovin Android SDK (com.applovin.sdk): the configuration given to the init listener.
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {}
}

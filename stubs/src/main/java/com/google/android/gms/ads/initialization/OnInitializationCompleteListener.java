// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): called when initialization completes.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}

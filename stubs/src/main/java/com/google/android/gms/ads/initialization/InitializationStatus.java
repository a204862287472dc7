// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): the state reported when initialization completes.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}

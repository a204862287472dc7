// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): extra parameters for one ad network in a request.
package com.google.android.gms.ads.mediation;

public interface NetworkExtras {}

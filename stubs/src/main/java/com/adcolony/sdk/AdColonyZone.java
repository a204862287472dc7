// Stand-in for the AdColony Android SDK (com.adcolony.sdk): the zone passed to not-filled callbacks.
package com.adcolony.sdk;

public class AdColonyZone {
    AdColonyZone() {}
}

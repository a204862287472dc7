// Stand-in for the AdColony Android SDK (com.adcolony.sdk): the single global reward listener.
package com.adcolony.sdk;

public interface AdColonyRewardListener {
    void onReward(AdColonyReward reward);
}

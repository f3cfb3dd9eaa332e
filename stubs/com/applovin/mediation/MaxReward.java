// Stand-in for AppLovin MAX: the reward a rewarded ad gives.
package com.applovin.mediation;

public class MaxReward {
}

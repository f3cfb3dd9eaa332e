// Stand-in for AppLovin MAX: a blank ad.
package com.applovin.mediation;

public class MaxAd {
}

// Stand-in for AppLovin MAX: an ad error; a blank ad always loads here, so none is made.
package com.applovin.mediation;

public class MaxError {
}

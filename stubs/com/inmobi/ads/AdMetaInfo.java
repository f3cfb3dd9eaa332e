// Stand-in for the InMobi SDK: what a loaded ad tells of itself; a blank ad has no bid.
package com.inmobi.ads;

public class AdMetaInfo {
    public double getBid() {
        // Always 0 here; InMobi reports the ad's bid.
        return 0;
    }
}

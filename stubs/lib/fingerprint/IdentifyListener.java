// Stand-in for the fingerprint helper library's listener (called as g.f.a.a.a.c.a.e_2 in the first commit): the outcomes of one identification.
package lib.fingerprint;

public interface IdentifyListener {
    void onSucceed();

    /** A finger that is not enrolled; availableTimes tries are left. */
    void onNotMatch(int availableTimes);

    /** Identification stopped; isDeviceLocked when the sensor is locked out for a while. */
    void onFailed(boolean isDeviceLocked);

    /** The sensor was already locked out when identification started. */
    void onStartFailedByDeviceLocked();
}

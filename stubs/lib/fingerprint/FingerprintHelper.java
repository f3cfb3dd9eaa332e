// Stand-in for the fingerprint helper library (called as g.f.a.a.a.a in the first commit): identifies a finger through android.hardware.fingerprint.FingerprintManager with a number of tries.
package lib.fingerprint;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class FingerprintHelper {
    private final Context context;
    private FingerprintManager manager;
    private CancellationSignal cancellationSignal;

    public FingerprintHelper(Context context) {
        this.context = context;
    }

    /**
     * Only the platform FingerprintManager is looked up in this stub, whereas the library's init
     * also tries vendor fingerprint modules.
     */
    public void init() {
        try {
            manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        } catch (Throwable e) {
            manager = null;
        }
    }

    public boolean isHardwareEnable() {
        try {
            return manager != null && manager.isHardwareDetected();
        } catch (Throwable e) {
            return false;
        }
    }

    public boolean isRegisteredFingerprint() {
        try {
            return manager != null && manager.hasEnrolledFingerprints();
        } catch (Throwable e) {
            return false;
        }
    }

    public void startIdentify(final int maxAvailableTimes, final IdentifyListener listener) {
        cancelIdentify();
        if (!isHardwareEnable() || !isRegisteredFingerprint()) {
            listener.onFailed(false);
            return;
        }
        final CancellationSignal signal = new CancellationSignal();
        cancellationSignal = signal;
        try {
            manager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
                private int availableTimes = maxAvailableTimes;

                @Override
                public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                    listener.onSucceed();
                }

                @Override
                public void onAuthenticationFailed() {
                    availableTimes--;
                    if (availableTimes > 0) {
                        listener.onNotMatch(availableTimes);
                    } else {
                        signal.cancel();
                        listener.onFailed(false);
                    }
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    if (signal.isCanceled()) {
                        return;
                    }
                    boolean locked = errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT;
                    if (locked && availableTimes == maxAvailableTimes) {
                        listener.onStartFailedByDeviceLocked();
                    } else {
                        listener.onFailed(locked);
                    }
                }
            }, null);
        } catch (Throwable e) {
            listener.onFailed(false);
        }
    }

    public void cancelIdentify() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}

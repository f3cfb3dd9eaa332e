/*
 * Pairs an authentication status string with a retry count.
 */
package com.quavinia.touchlock.lite.lock;

public class AuthState {
    public String status;
    public int retryCount;

    AuthState(String status, int retryCount) {
        this.status = status;
        this.retryCount = retryCount;
    }

    public boolean isDisabled() {
        // String.valueOf turns a null status into "null", so the switch cannot throw and a null
        // status counts as not disabled.
        switch (String.valueOf(status)) {
            case "disabled":
            case "disabled_temporarily":
                return true;

            default:
                return false;
        }
    }
}

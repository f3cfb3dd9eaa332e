/*
 * Tagged holder whose state records which constructor built it: 1 has call info only, 2 is empty,
 * 3 adds contact and hint flag.
 */
package com.quavinia.touchlock.lite.call;

public class CallSession {
    int state;
    PhoneContact contact;
    CallInfo info;
    boolean withHint;

    public CallSession(CallInfo info) {
        state = 1;
        this.info = info;
    }

    public CallSession() {
        state = 2;
    }

    public CallSession(PhoneContact contact, CallInfo info, boolean withHint) {
        state = 3;
        this.contact = contact;
        this.info = info;
        this.withHint = withHint;
    }
}

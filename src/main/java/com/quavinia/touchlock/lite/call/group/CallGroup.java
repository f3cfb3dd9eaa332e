/*
 * Holds a group of CallSession objects with a separate count; the constructor stores both
 * references as given, without checks.
 */
package com.quavinia.touchlock.lite.call.group;

import com.quavinia.touchlock.lite.call.CallSession;

import java.util.ArrayList;

public class CallGroup {

    public int count;
    public ArrayList<CallSession> calls;

    public CallGroup(int count, ArrayList<CallSession> calls) {
        this.count = count;
        this.calls = calls;
    }

}

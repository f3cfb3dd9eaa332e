/*
 * Base lock-event hooks; show, hide and unlock requests do nothing here.
 */
package com.quavinia.touchlock.lite.lock;

public class LockEventAdapter {

    public void onUnlockRequested() { }
    public void onAbort() { throw null; }
    public void onShow() { }
    public void onHide() { }

}

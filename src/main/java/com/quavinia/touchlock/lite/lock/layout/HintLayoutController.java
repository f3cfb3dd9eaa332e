/*
 * Routes a HintLayout's lifecycle. register subscribes it to the EventBus, the showing and
 * hiding-started callbacks each ask it to try dismissing, and unregisterAndRemove unsubscribes it
 * and removes its overlay.
 */
package com.quavinia.touchlock.lite.lock.layout;

import com.quavinia.touchlock.lite.TouchLockCommons;

import org.greenrobot.eventbus.EventBus;

public class HintLayoutController {

    public void register(HintLayout hint) {
        EventBus.getDefault().register(hint);
    }

    public void onShowingStarted(HintLayout hint) {
        hint.tryDismiss();
    }

    public void onShowingEnded(HintLayout hint) {
        hint.tryDismiss();
    }

    public void onHidingStarted(HintLayout hint) {
        hint.tryDismiss();
    }

    public void unregisterAndRemove(HintLayout hint) {
        EventBus.getDefault().unregister(hint);
        TouchLockCommons.removeOverlay(hint, null);
    }

    public void onHidingEnded(HintLayout hint) {
    }

}

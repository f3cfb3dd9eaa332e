/*
 * Receives Firebase Cloud Messaging callbacks: each incoming message goes to the
 * RemoteMessageHandler singleton, which validates it and shows a notification, and each new token
 * is saved to the PreferenceStore on a freshly started thread.
 */
package com.quavinia.touchlock.lite.remote.message;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavinia.touchlock.lite.RemoteConfigManager;

public class RemoteMessageService extends FirebaseMessagingService {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The handled result is discarded.
        RemoteMessageHandler.getInstance().handleRemoteMessage(this, remoteMessage);
    }

    @Override
    public void onNewToken(final String token) {
        super.onNewToken(token);

        new Thread() {
            @Override
            public void run() {
                RemoteConfigManager.getInstance().getPreferenceStore().setRemoteMessageToken(token);
            }
        }.start();
    }

}

// Stand-in for Firebase Cloud Messaging's topic calls: they are logged and complete at once, there is no server.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribe " + topic);
        // Always succeeds here; Firebase's subscription can fail on the network.
        return new Task<>(null, null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        Log.d("FirebaseMessaging", "unsubscribe " + topic);
        return new Task<>(null, null);
    }
}

/*
 * Subscribes to or unsubscribes from a Firebase Cloud Messaging topic, each call on its own new
 * thread, so calls return at once and two calls for the same topic run in no fixed order.
 */
package com.quavinia.touchlock.lite.remote.message;

import com.google.firebase.messaging.FirebaseMessaging;

public class TopicManager {

    public static void subscribe(final String topic) {
        new Thread() {
            @Override
            public void run() {
                FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
                if (firebaseMessaging != null) {
                    // The returned Task is not observed, so a failed subscription is not reported
                    // back to the caller.
                    firebaseMessaging.subscribeToTopic(topic);
                }
            }
        }.start();
    }

    public static void unsubscribe(final String topic) {
        new Thread() {
            @Override
            public void run() {
                FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
                if (firebaseMessaging != null) {
                    firebaseMessaging.unsubscribeFromTopic(topic);
                }
            }
        }.start();
    }
}

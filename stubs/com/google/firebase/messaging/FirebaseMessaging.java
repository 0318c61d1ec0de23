// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase push service): with no push server here a topic
// subscription is accepted and nothing more.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }
}

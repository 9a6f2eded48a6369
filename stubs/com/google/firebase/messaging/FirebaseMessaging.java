package com.google.firebase.messaging;

/**
 * Stand-in for Firebase messaging, which is not rebuilt here: a topic subscription reaches no
 * server.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
    }
}

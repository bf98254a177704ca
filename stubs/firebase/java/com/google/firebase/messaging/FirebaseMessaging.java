// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging). The real
// library needs Google's online service and a project configuration, which can't be had here.
// Topic subscriptions are only kept in a set a test can read. The real methods return
// Task<Void>; the app ignores it, so these return nothing.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FirebaseMessaging {

    /** Topics currently subscribed to in this process. Tests may read or clear it. */
    public static final Set<String> SUBSCRIBED_TOPICS = ConcurrentHashMap.newKeySet();

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    /**
     * Always gives the one instance; the real getInstance throws while no default FirebaseApp is
     * initialized.
     */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        SUBSCRIBED_TOPICS.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        SUBSCRIBED_TOPICS.remove(topic);
    }
}

/*
 * Handles Firebase Cloud Messaging callbacks. Incoming messages go straight to the base class and
 * each refreshed registration token is logged. Static helpers subscribe to or unsubscribe from the
 * "news" topic.
 */
package com.st.stlifeaugmented.services;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.st.stlifeaugmented.router.Logger;

public class STFirebaseMessagingService extends FirebaseMessagingService {

    static String logTag = "STFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.debug(logTag, "refreshed token: " + token);
    }

    public static void subscribeNews() {
        // The subscription completes asynchronously, and the returned Task is not checked, so
        // failures go unnoticed here.
        FirebaseMessaging.getInstance().subscribeToTopic("news");
    }

    public static void unsubscribeNews() {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("news");
    }

}

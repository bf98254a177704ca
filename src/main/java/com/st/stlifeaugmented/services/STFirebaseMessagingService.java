package com.st.stlifeaugmented.services;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.b_2;
import com.st.stlifeaugmented.router.Logger;

public class STFirebaseMessagingService extends FirebaseMessagingService {

    static String logTag = "STFirebaseMessagingService";

    @Override
    public void a(b_2 remoteMessage) {
        super.a(remoteMessage);
    }

    @Override
    public void b(String s) {
        super.b(s);
        // Logs the whole string it receives, after the superclass has handled it.
        Logger.debug(logTag, "refreshed token: " + s);
    }

    /**
     * Both static methods pass the literal "news", so change them together.
     */
    public static void subscribeNews() {
        FirebaseMessaging.getInstance().a("news");
    }

    public static void unsubscribeNews() {
        FirebaseMessaging.getInstance().b("news");
    }

}

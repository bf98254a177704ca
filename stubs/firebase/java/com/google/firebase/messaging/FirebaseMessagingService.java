// Stand-in for com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging). The
// real service receives pushes from Google's online service, which can't be had here. Nothing
// calls these callbacks except the app's own code or a test.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    /**
     * Returns null here; the real service returns a binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

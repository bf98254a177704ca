// Stand-in for com.google.firebase.messaging.RemoteMessage (firebase-messaging). Real messages
// come from Google's online service, which can't be had here. The app only passes it on to
// FirebaseMessagingService.onMessageReceived, so it has no members.
package com.google.firebase.messaging;

public final class RemoteMessage {
}

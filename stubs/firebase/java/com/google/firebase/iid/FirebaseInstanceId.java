// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid). The real library gets
// its token from Google's online service with a project configuration, which can't be had
// here. The token is a random UUID made once and kept for the life of the process.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null here; the real getToken gives null until a token exists.
     */
    public String getToken() {
        return token;
    }
}

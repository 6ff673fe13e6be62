// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, written for this project: Google's push
// servers can't be had here, so the token is made on the device (a random id, the same for the
// life of the process) and nothing is ever delivered to it.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Task.forResult(token);
    }
}

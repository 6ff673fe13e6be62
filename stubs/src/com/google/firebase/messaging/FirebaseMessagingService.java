// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, written for this project, with the
// members the app's service overrides. No push server exists here, so these are called only by
// whoever runs the service (e.g. a test).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    /** A new push token. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Registers the device for Firebase push messages and clears notifications already shown. register
 * starts an asynchronous token fetch and cancels notifications right away, without waiting for the
 * fetch. The token is saved into the session settings when it arrives.
 */
package com.soltevex.teamleader.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import app.core.SessionController;

public class PushRegistrar {

    private void fetchToken(SessionController session, PushRegistrationListener registrationListener) {
        // Success needs a successful task and a non-null token. A failed task or a null result
        // goes to onRegistrationFailed. Either callback is skipped when the listener is null.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((task) -> {
            if (task.isSuccessful() && task.getResult() != null) {
                session.getSettings().setRegistrationToken(task.getResult());
                if (registrationListener != null) {
                    registrationListener.onRegistered();
                }
            } else {
                if (registrationListener != null) {
                    registrationListener.onRegistrationFailed();
                }
            }
        });
    }

    private void clearNotifications(Activity activity) {
        cancelNotifications(activity);
    }

    public void register(Activity activity, SessionController session, PushRegistrationListener registrationListener) {
        fetchToken(session, registrationListener);
        clearNotifications(activity);
    }

    public void cancelNotifications(Activity activity) {
        // cancelAll removes every notification this app has posted.
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    public interface PushRegistrationListener {
        void onRegistered();

        void onRegistrationFailed();
    }
}

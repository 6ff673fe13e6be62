/*
 * Turns incoming Firebase messages into tappable system notifications and keeps the device's push
 * registration current. onMessageReceived passes only messages whose notification has a non-empty
 * title to showNotification, which builds a notification that opens MainActivity. onNewToken
 * always saves the new token in SessionStore. It asks GamesService to register the device only
 * when a user is logged in; otherwise the stored token is picked up by GamesService's authenticate
 * after the next login.
 */
package com.soltevex.teamleader.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.soltevex.teamleader.R;
import com.soltevex.teamleader.service.GamesService;
import com.soltevex.teamleader.ui.MainActivity;

import java.util.Map;

import app.action.RegisterDeviceAction;

import app.api.SessionStore;

import app.events.ServiceDispatcher;

import prefs.ContextPrefs;

import util.ValueParser;

public class GamesFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Channel used on API 26 and later; a fixed ID means every push notification shares one
     * channel.
     */
    private static final String CHANNEL_ID = "notifications";

    private void showNotification(RemoteMessage message) {
        final Map<String, String> data = message.getData();

        // The "nid" data value travels to MainActivity as an extra and as the intent action; it is
        // not the ID passed to notify().
        int notificationId = ValueParser.parseInt(data.get("nid"));
        String subject = message.getNotification() != null ? message.getNotification().getTitle() : null;
        // Repeats the caller's title check, so a message with no title still ends here without
        // showing anything.
        if (TextUtils.isEmpty(subject)) {
            return;
        }

        String body = message.getNotification().getBody();
        if (TextUtils.isEmpty(body)) {
            body = getString(R.string.default_push_message);
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.soltevex.teamleader.EXTRA_NOTIFICATION_ID", notificationId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // PendingIntents are matched by Intent.filterEquals, which ignores extras but compares the
        // action. A distinct action per nid keeps request code 0 from returning an earlier
        // PendingIntent that carries another notification's ID.
        intent.setAction(Integer.toString(notificationId));

        int flags;
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_ONE_SHOT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        }
        else {
            flags = PendingIntent.FLAG_ONE_SHOT;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.silhouette_push)
                .setContentTitle(subject)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSound)
                .setContentIntent(pendingIntent);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // From API 26 (O) a notification without a channel is not shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
                notificationBuilder.setChannelId(CHANNEL_ID);
            }
            // The notification ID is always 0, so each new push replaces the one currently shown
            // instead of stacking.
            manager.notify(0, notificationBuilder.build());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Messages with only a data payload, or with an empty title, are dropped silently.
        if (message.getNotification() != null && !TextUtils.isEmpty(message.getNotification().getTitle())) {
            showNotification(message);
        }
    }

    @Override
    public void onNewToken(String registrationToken) {
        super.onNewToken(registrationToken);
        SessionStore session = new SessionStore(new ContextPrefs(this));
        session.setRegistrationToken(registrationToken);
        // The token is saved even when logged out, so authenticate can register it after login.
        if (session.isLoggedIn()) {
            RegisterDeviceAction action = new RegisterDeviceAction(registrationToken);
            new ServiceDispatcher(this).send(action.toAction(), GamesService.class);
        }
    }
}

package com.soltevex.teamleader.service;

import java.util.ArrayList;

import app.events.Action;

import app.model.NotificationDraft;

public class NotificationRequest {

    private NotificationDraft notification;

    public NotificationRequest(NotificationDraft notification) {
        this.notification = notification;
    }

    public NotificationDraft getNotification() {
        return notification;
    }

    /**
     * Creates a new Action.
     *
     * @return The action carrying the notification: message, recipient count, recipients, link URL
     * and link label.
     */
    public Action toSendNotificationEvent() {
        // The layout is message, recipient count, a type and ID pair per recipient, then link URL
        // and label. For example, 2 recipients give 8 extras, with the URL at index 6 and the label
        // at index 7.
        ArrayList<String> extras = new ArrayList<>();
        extras.add(notification.message);
        extras.add(Integer.toString(notification.recipients.size()));
        for (NotificationDraft.Recipient entry : notification.recipients) {
            extras.add(entry.type);
            extras.add(Long.toString(entry.id));
        }
        extras.add(notification.linkUrl);
        extras.add(notification.linkLabel);
        return new Action("com.soltevex.teamleader.ACTION_SEND_NOTIFICATION", extras.toArray(new String[extras.size()]));
    }

    /**
     * Creates a new instance of {@link NotificationRequest}.
     *
     * @param action The action to extract the values from.
     */
    NotificationRequest(Action action) {
        String[] extras = action.getExtras();
        notification = new NotificationDraft();
        notification.message = extras[0];
        // Recipient i sits at 2 + 2i (type) and 3 + 2i (ID), and the link URL and label follow the
        // last pair.
        // A count larger than the pairs present throws ArrayIndexOutOfBoundsException.
        int numEntries = Integer.parseInt(extras[1]);
        for (int i = 0; i < numEntries; i++) {
            NotificationDraft.Recipient entry = new NotificationDraft.Recipient();
            entry.type = extras[2 + (i * 2)];
            entry.id = Long.parseLong(extras[3 + (i * 2)]);
            notification.recipients.add(entry);
        }
        notification.linkUrl = extras[2 + (numEntries * 2)];
        notification.linkLabel = extras[3 + (numEntries * 2)];
    }
}

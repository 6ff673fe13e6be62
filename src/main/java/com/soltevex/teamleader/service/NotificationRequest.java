package com.soltevex.teamleader.service;

import java.util.ArrayList;

import app.events.Action;

import app.model.Section;

public class NotificationRequest {

    private Section notification;

    public NotificationRequest(Section notification) {
        this.notification = notification;
    }

    public Section getNotification() {
        return notification;
    }

    /**
     * Creates a new Action.
     *
     * @return The action carrying the notification: title, entry count, entries, url and detail.
     */
    public Action toSendNotificationEvent() {
        // The layout is title, entry count, a label and ID pair per entry, then url and detail.
        // For example, 2 entries give 8 extras, with url at index 6 and detail at index 7.
        ArrayList<String> extras = new ArrayList<>();
        extras.add(notification.title);
        extras.add(Integer.toString(notification.items.size()));
        for (Section.Entry entry : notification.items) {
            extras.add(entry.label);
            extras.add(Long.toString(entry.id));
        }
        extras.add(notification.url);
        extras.add(notification.detail);
        return new Action("com.soltevex.teamleader.ACTION_SEND_NOTIFICATION", extras.toArray(new String[extras.size()]));
    }

    /**
     * Creates a new instance of {@link NotificationRequest}.
     *
     * @param action The action to extract the values from.
     */
    NotificationRequest(Action action) {
        String[] extras = action.getExtras();
        notification = new Section();
        notification.title = extras[0];
        // Entry i sits at 2 + 2i (label) and 3 + 2i (ID), and url and detail follow the last pair.
        // A count larger than the pairs present throws ArrayIndexOutOfBoundsException.
        int numEntries = Integer.parseInt(extras[1]);
        for (int i = 0; i < numEntries; i++) {
            Section.Entry entry = new Section.Entry();
            entry.label = extras[2 + (i * 2)];
            entry.id = Long.parseLong(extras[3 + (i * 2)]);
            notification.items.add(entry);
        }
        notification.url = extras[2 + (numEntries * 2)];
        notification.detail = extras[3 + (numEntries * 2)];
    }
}

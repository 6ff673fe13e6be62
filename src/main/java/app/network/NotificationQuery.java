/*
 * Reads notification rows from the notification table, newest first by time sent, and maps each
 * row to a Notification by column position.
 */
package app.network;

import android.database.Cursor;

import app.model.Notification;
import app.data.LocalQuery;

import java.util.Date;

public class NotificationQuery extends LocalQuery<Notification> {

    public NotificationQuery() {
        super(Notification.contentUri);

        // Ten columns, which readItem reads at indices 0 to 9 in this order.
        setProjection(new String[]{
                // Notification
                "notification_id",
                "time_sent",
                "message",
                "notification_status",
                "content_type",
                "content_id",
                "author_id",
                "author_name",
                "link_url",
                "link_label",
        });

        orderBy("time_sent", false); // newest ones first
    }

    @Override
    public Notification readItem(Cursor cursor) {
        // Keep track of the cursor index for reading properties.
        int i = 0;

        Notification notification = new Notification();
        // Each i++ advances to the next projected column, so these reads must keep the
        // projection's order.
        notification.notificationId = cursor.getLong(i++);
        // Date(long) reads time_sent as milliseconds since the epoch.
        notification.timeSent = (new Date(cursor.getLong(i++)));
        notification.message = cursor.getString(i++);
        notification.status = cursor.getString(i++);


        notification.contentType = cursor.getString(i++);
        // contentId and authorId are read as longs from indices 5 and 6.
        notification.contentId = cursor.getLong(i++);
        notification.authorId = cursor.getLong(i++);
        notification.authorName = cursor.getString(i++);
        notification.linkUrl = cursor.getString(i++);
        notification.linkLabel = cursor.getString(i++);

        return notification;
    }
}

/*
 * Holds one notification's message, author, link and status, and flattens it into ContentValues
 * for the notifications Uri. Each field maps to one column, with status written under
 * notification_status.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import java.util.Date;

import app.content.ContentItem;

public class Notification implements ContentItem {

    public static final Uri contentUri = GamesContentProvider.buildContentUri("notifications");
    public long notificationId;
    /**
     * Defaults to the epoch, so an unset time is written as 0; it must stay non-null because
     * toContentValues calls getTime on it.
     */
    public Date timeSent = new Date(0);
    public String message;
    public String contentType;
    public long contentId;
    public long authorId;
    public String authorName;
    public String linkUrl;
    public String linkLabel;
    public String status;

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("notification_id", notificationId);
        values.put("time_sent", timeSent.getTime());
        values.put("message", message);
        values.put("notification_status", status);
        values.put("content_type", contentType);
        values.put("content_id", contentId);
        values.put("author_id", authorId);
        values.put("author_name", authorName);
        values.put("link_url", linkUrl);
        values.put("link_label", linkLabel);
        return values;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}

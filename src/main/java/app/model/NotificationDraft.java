/*
 * Data that NotificationUpload turns into its body. Only each recipient's type and id reach the
 * request.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A notification being written: its message, an optional link and the recipients. Each recipient
 * can carry an arbitrary payload beside its type and value.
 */
public class NotificationDraft {

    public String message;
    public String linkLabel;
    public String linkUrl;
    /**
     * Starts empty, so a draft with no recipients is sent with an empty array.
     */
    public List<Recipient> recipients = new ArrayList<>();

    public static class Recipient {
        public long id;
        public String type;
        public String value;
        public Object payload;
    }
}

/*
 * Streams the "notifications" array into a list of Notification objects. A single object reader is
 * reused for every element. Its start listener creates a Notification and appends it at once, and
 * each field handler writes into that current notification as its key appears. Success is set when
 * the array closes, so an empty array also counts as success.
 */
package app.api;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import app.model.Notification;
import app.nav.DateFormats;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class NotificationsResponse extends ListResultParser {

  private List<Notification> notifications = new ArrayList<>();
  private Notification notification;
  /**
   * Made once per response and used for every timeSent, with the pattern month/day/year then
   * 24-hour hours and minutes.
   */
  private final DateFormat dateFormat = DateFormats.createUtcDateFormat("MM/dd/yyyy HH:mm");

  public NotificationsResponse() {
    registerFields();
  }

  private void registerFields() {
    JsonObjectReader parser = new JsonObjectReader();
    parser.setStartListener(new JsonObjectReader.ObjectStartListener() { @Override public void onStart(JsonObjectReader reader) {
      notification = new Notification();
      // Appended on start, before any field is read, so each array element yields an entry even
      // when keys are missing.
      notifications.add(notification);
    }});
    // notificationId, contentId and authorUserId are read as longs; authorUserId is stored as
    // authorId.
    parser.putHandler("notificationId", new JsonObjectReader.LongFieldHandler() { @Override public void onLong(String name, long value) { notification.notificationId = value; } });
    parser.putHandler("timeSent", new StringFieldHandler() { @Override public void onString(String name, String value) {
      try {
        // A timeSent that does not match the pattern leaves timeSent unset, and the rest of the
        // notification is kept.
        notification.timeSent = dateFormat.parse(value);
      } catch (ParseException ignored) { }
    }});
    parser.putHandler("message", new StringFieldHandler() { @Override public void onString(String name, String value) { notification.message = value; } });
    parser.putHandler("status", new StringFieldHandler() { @Override public void onString(String name, String value) { notification.status = value; } });
    parser.putHandler("contentType", new StringFieldHandler() { @Override public void onString(String name, String value) { notification.contentType = value; } });
    parser.putHandler("contentId", new JsonObjectReader.LongFieldHandler() { @Override public void onLong(String name, long value) { notification.contentId = value; } });
    parser.putHandler("authorUserId", new JsonObjectReader.LongFieldHandler() { @Override public void onLong(String name, long value) { notification.authorId = value; } });
    parser.putHandler("authorName", new StringFieldHandler() { @Override public void onString(String name, String value) { notification.authorName = value; } });
    parser.putHandler("linkUrl", new StringFieldHandler() { @Override public void onString(String name, String value) { notification.linkUrl = value; } });
    parser.putHandler("linkLabel", new StringFieldHandler() { @Override public void onString(String name, String value) { notification.linkLabel = value; } });

    JsonArrayReader arrayReader = new JsonArrayReader();
    arrayReader.setObjectHandler(parser);
    arrayReader.setEndListener(new JsonArrayReader.ArrayEndListener() {
      @Override public void onEnd(int length, JsonArrayReader reader) {
        setSuccess(true);
      }
    });

    putArray("notifications", arrayReader);
  }

  @Override
  public List getItems() {
    return notifications;
  }
}

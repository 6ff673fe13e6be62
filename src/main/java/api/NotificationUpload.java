package api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.SimpleApiRequest;
import app.model.Section;

/**
 * Sends a notification: the title is the message, the entries are the recipients (labelled
 * "user" or "discipline"), and url and detail are the link and its label.
 */
public class NotificationUpload extends SimpleApiRequest {

  public NotificationUpload(Section notification) {
    super("api/notifications");

    try {
      JSONObject body = new JSONObject();
      body.put("message", notification.title);
      body.put("linkUrl", notification.url);
      body.put("linkLabel", notification.detail);

      JSONArray recipients = new JSONArray();
      for (Section.Entry entry : notification.items) {
        recipients.put(new JSONObject()
            .put("type", entry.label)
            .put("id", entry.id));
      }
      body.put("recipients", recipients);

      setBody(body);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}

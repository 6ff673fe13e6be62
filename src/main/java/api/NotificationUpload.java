/*
 * Turns a NotificationDraft into the JSON body posted to the notifications path, with the
 * recipients sent as an array of objects.
 */
package api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.SimpleApiRequest;
import app.model.NotificationDraft;

/**
 * Sends a notification: the message, the recipients (of type "user" or "discipline"), and the
 * link and its label.
 */
public class NotificationUpload extends SimpleApiRequest {

  public NotificationUpload(NotificationDraft notification) {
    super("api/notifications");

    try {
      JSONObject body = new JSONObject();
      body.put("message", notification.message);
      body.put("linkUrl", notification.linkUrl);
      body.put("linkLabel", notification.linkLabel);

      // Each recipient becomes an object with only "type" and "id"; its value and payload are not
      // sent.
      JSONArray recipients = new JSONArray();
      for (NotificationDraft.Recipient entry : notification.recipients) {
        recipients.put(new JSONObject()
            .put("type", entry.type)
            .put("id", entry.id));
      }
      body.put("recipients", recipients);

      // Reached only when no put threw; otherwise buildJson falls back to the params it is given.
      setBody(body);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}

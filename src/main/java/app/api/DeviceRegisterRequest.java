/*
 * Registers a device's push token under the app key, tagging the platform as "fcm". If building
 * the JSON throws, no body is set and the trace is printed.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRegisterRequest extends SimpleApiRequest {

  public DeviceRegisterRequest(String appKey, String deviceId, String registrationToken) {
    super("api/devices/register");

    try {
      JSONObject body = new JSONObject();
      body
          .put("app_key", appKey)
          .put("device_id", deviceId)
          .put("registration_token", registrationToken)
          .put("platform", "fcm");
      setBody(body);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}

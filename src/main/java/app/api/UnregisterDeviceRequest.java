/*
 * Builds a request to api/devices/unregister with a JSON body carrying the device id, registration
 * token, app key and a fixed platform value of fcm; a JSONException is only printed.
 */
package app.api;

import org.json.JSONException;
import org.json.JSONObject;

public class UnregisterDeviceRequest extends SimpleApiRequest {

	public UnregisterDeviceRequest(String deviceId, String registrationToken, String appKey) {
		super("api/devices/unregister");
		try {
			setBody(new JSONObject()
					.put("device_id", deviceId)
					.put("registration_token", registrationToken)
					.put("app_key", appKey)
					.put("platform", "fcm"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}

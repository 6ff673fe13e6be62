/*
 * Builds the JSON body for a dispatch request from a DispatchLocation and posts it through
 * SimpleApiRequest.
 */
package api;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.SimpleApiRequest;
import app.model.DispatchLocation;

/**
 * Asks the dispatch desk to send transport to the given address and coordinates.
 */
public class DispatchRequestUpload extends SimpleApiRequest {

  public DispatchRequestUpload(DispatchLocation location) {
    // A relative path; SimpleApiRequest adds the base URL and sets POST.
    super("api/dispatchRequests");

    try {
      JSONObject body = new JSONObject();
      body.put("address", location.address);
      body.put("latitude", location.latitude);
      body.put("longitude", location.longitude);

      // Skipped if a put throws, and buildJson then sends the params it is given.
      setBody(body);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}

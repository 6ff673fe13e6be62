/*
 * Reports to the server that a resource was opened by posting the platform name to the resource's
 * access path. After the response, it stamps the stored resource with the current time.
 */
package app.api;

import static data.QueryParams.of;

import java.util.Date;
import java.util.List;

import data.ContentStore;
import app.model.Resource;
import app.network.DisciplineResourceQuery;
import net.jalvovia.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user experienced a resource. Notify the server.
 */
public class ResourceAccessRequest extends SimpleApiRequest {

  private long resourceId;
  private ContentStore database;
  private static final String PLATFORM = "android";

  public ResourceAccessRequest(long resourceId, ContentStore database) {
    super("api/resources/" + resourceId + "/access");
    this.resourceId = resourceId;
    this.database = database;

    try {
      JSONObject body = new JSONObject();
      body.put("platform", PLATFORM);

      setBody(body);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onResponse(HttpResponse response) {
    super.onResponse(response);

    DisciplineResourceQuery query = new DisciplineResourceQuery();
    query.addParam(of(
        "resource_id",
        Long.toString(resourceId)
    ));

    List<Resource> items = query.execute(database);
    if (!items.isEmpty()) {
      Resource resource = items.get(0);
      resource.lastAccess = new Date();
      database.beginTransaction()
          .put(resource)
          .commit();
    }
  }
}

/*
 * Collects the objects of the "resources" array through one reused ResourceParser, whose end
 * listener passes each finished Resource to addResource. Success is set only when the array
 * closes.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import app.model.Resource;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class ResourcesResponse extends ListResultParser {

  private ResourceParser parser = new ResourceParser();
  private List<Resource> resources = new ArrayList<>();

  public ResourcesResponse() {
    registerFields();
  }

  private void registerFields() {
    parser.setEndListener(this::addResource);

    JsonArrayReader jsonReader = new JsonArrayReader();
    jsonReader.setObjectHandler(parser);
    jsonReader.setEndListener(this::onFinished);

    putArray("resources", jsonReader);
  }

  private void addResource(JsonObjectReader reader) {
    Resource resource = parser.getResource();
    // A "PDF" resource without pages is handled as a plain file.
    if ("PDF".equals(resource.type) && resource.pageCount == 0) {
      resource.type = "File";
    }

    resources.add(resource);
  }

  private void onFinished(int i, JsonArrayReader reader) {
    setSuccess(true);
  }

  @Override
  public List getItems() {
    return resources;
  }
}

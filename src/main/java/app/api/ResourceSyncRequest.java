/*
 * Downloads the resource list for the session's game. Once the reply holds a "resources" array, it
 * replaces that game's stored resources and resource-discipline links in one batch.
 * ResourcesResponse parses the body and adjusts resource types before storeResources writes
 * anything.
 */
package app.api;

import static data.QueryParams.of;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import data.ContentStore;
import app.model.Discipline;
import app.model.Resource;
import app.model.ResourceDiscipline;
import net.jalvovia.HttpRequest;

/**
 * Synchronize Resource related tables and data.
 */
public class ResourceSyncRequest extends ApiRequest {

  private ContentStore database;
  private SessionStore session;
  private boolean success;

  public ResourceSyncRequest(ContentStore database, SessionStore session) {
    super("https://api.app.example/api/resources");
    this.database = database;
    this.session = session;
  }

  private void storeResources(ResourcesResponse response) {
    ContentStore.Batch transaction = database.beginTransaction();
    String gameKey = Long.toString(session.getGamesId());

    // Both deletes are scoped to the current game id. Every resource for that game is rewritten,
    // so resources missing from the new list are removed.
    transaction.delete(Resource.contentUri, of(
        "resource_games_id",
        gameKey
    ));
    transaction.delete(ResourceDiscipline.contentUri, of(
        "resource_discipline_games_id",
        gameKey
    ));

    List<Discipline> disciplines = new ArrayList<>();
    for (Resource resource : (List<Resource>) response.getItems()) {
      transaction.put(resource);

      for (Discipline discipline : resource.getDisciplines()) {
        // Each distinct discipline, judged by equals, is saved once, and a link is written per
        // pair. For example, two resources sharing discipline 7 give one saved discipline and two
        // links.
        if (!disciplines.contains(discipline)) {
          disciplines.add(discipline);
        }
        transaction.put(new ResourceDiscipline(resource.resourceId, discipline.id, resource.gamesId));
      }
    }

    transaction.save(disciplines);
    transaction.commit();
  }

  @Override
  public String getError() {
    return null;
  }

  @Override
  public HttpRequest getRequest() {
    return this;
  }

  @Override
  public boolean isSuccess() {
    // True only when the response held the "resources" array.
    return success;
  }

  @Override
  public void parseJson(JsonReader reader) throws IOException {

    ResourcesResponse response = new ResourcesResponse();
    response.read(reader);
    success = response.isSuccess();

    if (response.isSuccess()) {
      storeResources(response);
    }
  }
}

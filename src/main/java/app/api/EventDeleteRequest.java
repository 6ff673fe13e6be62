package app.api;

import android.util.JsonReader;

import java.io.IOException;

import data.ContentStore;
import data.QueryParams;
import app.model.Event;
import app.model.EventDiscipline;
import net.jalvovia.HttpRequest;

/**
 * Deletes an event on the server, then removes its local rows.
 */
public class EventDeleteRequest extends SimpleApiRequest {
  private long eventId;
  private ContentStore client;

  public EventDeleteRequest(long eventId, ContentStore client) {
    super("api/events/" + eventId);
    setMethod(HttpRequest.HttpMethod.DELETE);
    this.eventId = eventId;
    this.client = client;
  }

  @Override
  public void parseJson(JsonReader reader) throws IOException {
    super.parseJson(reader);
    // Local rows change only after the server reports success; the event's discipline links are
    // deleted before the event row itself.
    if (isSuccess())
      client.createRequest()
        .delete(EventDiscipline.contentUri, QueryParams.of("event_discipline_event_id", Long.toString(eventId)))
        .delete(Event.contentUri, QueryParams.of("event_id", Long.toString(eventId)))
        .send();
  }

}

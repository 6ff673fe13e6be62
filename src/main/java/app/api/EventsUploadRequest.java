/*
 * Parses the events endpoint's reply with EventsParser. If the events array was read, the local
 * events for the session's current games id are replaced in one content batch. The old event,
 * event-discipline and custom-field-value rows for that games id are queued for deletion first.
 * Then each event, its custom values and one link row per event-discipline pair are added,
 * followed by the collected disciplines.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import data.ContentStore;
import data.QueryParams;
import app.model.CustomFieldValue;
import app.model.Discipline;
import app.model.Event;
import app.model.EventDiscipline;
import net.jalvovia.HttpRequest;

public class EventsUploadRequest extends ApiRequest {
    private final ContentStore client;
    private final SessionStore session;

    public EventsUploadRequest(ContentStore client, SessionStore session) {
        super("https://api.rosterhub.example/api/events");
        this.client = client;
        this.session = session;
    }

    @Override
    public HttpRequest getRequest() {
        return this;
    }

    @Override
    public boolean isSuccess() {
        // Always true. Whether local rows change is decided inside parseJson from the parser's own
        // flag.
        return true;
    }

    @Override
    public String getError() {
        return null;
    }

    @Override
    public void parseJson(JsonReader reader) throws IOException {
        EventsParser parser = new EventsParser();
        parser.read(reader);

        if (parser.isSuccess())
            postEvents(parser);
    }

    private void postEvents(EventsParser parser) {
        ContentStore.Batch builder = client.createRequest();
        long gamesId = session.getGamesId();
        builder.delete(Event.contentUri, QueryParams.ofLong("event_games_id", gamesId));
        builder.delete(EventDiscipline.contentUri, QueryParams.ofLong("event_discipline_games_id", gamesId));
        builder.delete(CustomFieldValue.contentUri, QueryParams.ofLong("custom_field_value_games_id", gamesId));

        // Disciplines are gathered across all events and added once at the end. contains relies on
        // Discipline.equals, so duplicates are dropped only when equals treats two objects as the
        // same.
        List<Discipline> disciplines = new ArrayList<>();
        for (Event event : (List<Event>) parser.getEvents()) {
            builder.add(event);
            builder.addAll(event.getCustomFieldValues());
            for (Discipline discipline : event.getEventDisciplines()) {
                if (!disciplines.contains(discipline))
                    disciplines.add(discipline);
                // A link row is added for every pair, even when the same discipline was already
                // seen under another event.
                builder.add(new EventDiscipline(event.id, discipline.id, event.gamesId));
            }
        }
        builder.addAll(disciplines);
        builder.send();
    }
}

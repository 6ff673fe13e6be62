/*
 * Fetches one event by id and replaces every local row tied to it. The top-level "event" object is
 * handed to an EventParser, and the parsed event, its disciplines, link rows and custom field
 * values are written in one batch.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;

import data.ContentStore;
import data.QueryParams;
import app.model.CustomFieldValue;
import app.model.Discipline;
import app.model.Event;
import app.model.EventDiscipline;
import net.jalvovia.HttpRequest;
import net.jalvovia.JsonObjectReader;

public class EventRequest extends ApiRequest {

	private final long eventId;
	private final SessionStore sessionStore;
	private final ContentStore client;
	
	public EventRequest(long eventId, SessionStore sessionStore, ContentStore client) {
		super("https://api.service.example/api/events/" + eventId);
		this.eventId = eventId;
		this.sessionStore = sessionStore;
		this.client = client;
	}

	@Override
	public HttpRequest getRequest() {
		return this;
	}

	/**
	 * Always true, so parseJson saves whatever was read without checking a success flag.
	 */
	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public String getError() {
		return null;
	}
	
	@Override
	public void parseJson(JsonReader reader) throws IOException {
		EventParser eventParser = new EventParser();
		// The root reader only routes the "event" key to the EventParser; other top-level keys
		// have no handler.
		JsonObjectReader root = new JsonObjectReader();
		root.putObject("event", eventParser);
		root.read(reader);
		saveEvent(eventParser);
	}

	private void saveEvent(EventParser eventParser) {
		// Comes from SessionStore and is 0 when no games id is stored. It is stamped on every
		// EventDiscipline link row.
		long gamesId = sessionStore.getGamesId();
		ContentStore.Batch batch = client.newBatch();
		// Old rows for this event are deleted in the same batch before the new ones are added, so
		// a discipline dropped on the server disappears locally.
		batch.delete(Event.contentUri, QueryParams.ofLong("event_id", eventId));
		batch.delete(EventDiscipline.contentUri, QueryParams.ofLong("event_discipline_event_id", eventId));
		batch.delete(CustomFieldValue.contentUri, QueryParams.ofLong("custom_field_value_event_id", eventId));
		batch.add(eventParser.getEvent());		
		// Each discipline row is added again, along with a link row for this event and game;
		// Discipline rows themselves are not deleted first.
		for (Discipline d : eventParser.getEvent().getEventDisciplines()) {
			batch.add(d);
			batch.add(new EventDiscipline(eventId, d.id, gamesId));
		}
		batch.addAll(eventParser.getEvent().getCustomFieldValues());
		
		batch.commit();
	}

}

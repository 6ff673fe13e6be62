/*
 * Creates or updates an event on the server and then stores the event and its discipline links
 * locally. The constructor picks the method and URL and builds the body. createParser adds an
 * "eventId" handler to the base success and error handlers. parseJson writes to the content store
 * only after a successful reply. The Event is shared with the caller and gets the server's id
 * written into it.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;
import java.text.DateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.Discipline;
import app.model.Event;
import app.model.EventDiscipline;
import app.nav.DateFormats;
import net.jalvovia.HttpRequest;
import net.jalvovia.JsonObjectReader;
import data.ContentStore;
import data.QueryParams;

public class EventSaveRequest extends SimpleApiRequest
{
	private Event event;
	private ContentStore client;

	public EventSaveRequest(Event event, ContentStore client)
	{
		super("api/events");

		// A positive id means an update, sent as PUT to .../api/events/<id>. Otherwise the base
		// method and URL are kept. "eventId" is sent in the body either way.
		if (event.id > 0)
		{
			setMethod(HttpRequest.HttpMethod.PUT);
			setUrl(getUrl() + "/" + event.id);
		}

		this.event = event;
		this.client = client;

		// Both times are formatted in UTC to the minute, so seconds are dropped before sending.
		DateFormat dateFormat = DateFormats.createUtcDateFormat("MM/dd/yyyy HH:mm");
		try
		{
			JSONObject body = new JSONObject();
			body.put("eventId", event.id);
			body.put("startTime", dateFormat.format(this.event.startTime));
			body.put("endTime", dateFormat.format(this.event.endTime));
			body.put("tzIdentifier", this.event.timeZoneIdentifier);
			body.put("title", this.event.title);
			body.put("notes", this.event.notes);
			body.put("virtualMeetingUrl", this.event.virtualMeetingUrl);

			JSONArray disciplines = new JSONArray();
			// Only each discipline's id is sent, as an object with one "disciplineId" key.
			for (Discipline discipline: event.getEventDisciplines())
			{
				JSONObject jsonDiscipline = new JSONObject();
				jsonDiscipline.put("disciplineId", discipline.id);
				disciplines.put(jsonDiscipline);
			}
			body.put("disciplines", disciplines);

			// The location object is sent only when locationId is positive.
			if (event.locationId > 0)
			{
				JSONObject location = new JSONObject();
				location.put("locationId", event.locationId);
				body.put("location", location);
			}

			setBody(body);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void parseJson(JsonReader reader) throws IOException
	{
		super.parseJson(reader);

		if (isSuccess())
		{
			// event.id may already hold the id from the response, written by the eventId handler
			// added in createParser, and the links use that id. Old links are deleted first, then
			// one EventDiscipline is inserted per discipline.
			ContentStore.Batch batch = client.beginBatch()
					.delete(EventDiscipline.contentUri, QueryParams.of("event_discipline_event_id", Long.toString(event.id)))
					.insert(event);
			for (Discipline discipline: event.getEventDisciplines())
				batch.insert(new EventDiscipline(event.id, discipline.id, event.gamesId));
			// The delete, the event row and every link row are applied together at commit.
			batch.commit();
		}
	}

	@Override
	protected JsonObjectReader createParser()
	{
		// Calling super keeps the "success" and "error" handlers that isSuccess and getError rely
		// on.
		JsonObjectReader parser = super.createParser();
		parser.putHandler("eventId", new JsonObjectReader.LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				// Overwrites the caller's event id, so a new event with id 0 has its server id
				// before parseJson builds the link rows.
				event.id = value;
			}
		});
		return parser;
	}
}

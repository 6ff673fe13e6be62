/*
 * Fetches locations and, once parsing succeeds, replaces the current game's stored locations and
 * location-discipline links in one batch. Each discipline is added only once. The game to clear
 * comes from the session, while each link takes its game id from the parsed location.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.model.Discipline;
import app.model.Location;
import app.model.LocationDiscipline;
import net.jalvovia.HttpRequest;
import data.ContentStore;
import data.QueryParams;

public class LocationsRequest extends ApiRequest
{
	private ContentStore client;
	private SessionStore session;

	public LocationsRequest(ContentStore client, SessionStore session)
	{
		super("https://backend.example/api/locations");
		this.client = client;
		this.session = session;
	}

	@Override
	public HttpRequest getRequest() {
		return this;
	}

	private void saveLocations(LocationsParser parser)
	{
		ContentStore.Batch batch = client.beginBatch();

		// The deletes are keyed on the session's game, not on ids in the response, so rows of
		// other games are kept.
		String gamesId = Long.toString(session.getGamesId());
		batch.delete(Location.contentUri, QueryParams.of("location_games_id", gamesId));
		batch.delete(LocationDiscipline.contentUri, QueryParams.of("location_discipline_games_id", gamesId));

		List<Discipline> disciplines = new ArrayList<>();
		for (Location location: parser.getItems())
		{
			batch.insert(location);
			for (Discipline discipline: location.getDisciplines())
			{
				// contains uses the list elements' equals, so a discipline met under several
				// locations is added once only when those objects compare equal.
				if (!disciplines.contains(discipline))
					disciplines.add(discipline);
				// One link is written per location and discipline pair. For example, locations 1
				// and 2 both listing discipline 7 give the links (1, 7) and (2, 7).
				batch.insert(new LocationDiscipline(location.locationId, discipline.id, location.gamesId));
			}
		}

		// Disciplines are inserted after all locations, in order of first appearance.
		batch.insertAll(disciplines);
		batch.commit();
	}

	@Override
	public void parseJson(JsonReader reader) throws IOException
	{
		LocationsParser locationsParser = new LocationsParser();
		locationsParser.read(reader);

		if (locationsParser.isSuccess())
			saveLocations(locationsParser);
	}

	@Override
	public String getError()
	{
		return null;
	}

	@Override
	public boolean isSuccess()
	{
		return true;
	}
}

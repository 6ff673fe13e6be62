/*
 * Reads a location object into a Location model, including its "disciplines" array. Each
 * discipline entry becomes a Discipline, appended to that location's list as soon as its object
 * starts. The location and discipline fields are shared with the handlers, which write into
 * whatever instance the matching start listener last created. LocationsParser adds its own end
 * listener to collect getLocation when each object closes.
 */
package app.api;

import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;
import app.model.Discipline;
import app.model.Location;

/**
 * Builds one Location per object, including its nested disciplines. No end listener is set here.
 */
public class LocationParser extends JsonObjectReader
{
	private Location location;
	/**
	 * Current discipline, replaced at the start of each entry in the disciplines array.
	 */
	private Discipline discipline;

	public LocationParser()
	{
		setupMappings();
	}

	private void setupMappings()
	{
		setStartListener(new ObjectStartListener() {
			@Override
			public void onStart(JsonObjectReader reader) {
				// A new Location per object keeps the locations read by one parser instance apart.
				location = new Location();
			}
		});

		putHandler("address", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				location.address = value;
			}
		});

		putHandler("latitude", new DoubleFieldHandler() {
			@Override
			public void onDouble(String name, double value) {
				location.latitude = value;
			}
		});

		putHandler("locationId", new LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				location.locationId = value;
			}
		});

		// The key "gameId" fills the location's gamesId. The discipline reader below maps the same
		// key to the discipline's own gamesId, since each reader has a separate handler map.
		putHandler("gameId", new LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				location.gamesId = value;
			}
		});

		putHandler("locationCategoryId", new LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				location.categoryId = value;
			}
		});

		// Category name and color are read as flat fields of the location object, not from a
		// nested category object.
		putHandler("locCatName", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				location.categoryName = value;
			}
		});

		putHandler("locColor", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				location.color = value;
			}
		});

		putHandler("longitude", new DoubleFieldHandler() {
			@Override
			public void onDouble(String name, double value) {
				location.longitude = value;
			}
		});

		putHandler("name", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				location.name = value;
			}
		});

		putHandler("notes", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				location.notes = value;
			}
		});

		putHandler("phone", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				location.phone = value;
			}
		});

		// Disciplines are nested under each location, so one discipline may arrive several times
		// under different locations. LocationsRequest checks list membership before saving them.
		JsonArrayReader disciplinesReader = new JsonArrayReader();
		putArray("disciplines", disciplinesReader);

		JsonObjectReader disciplineReader = new JsonObjectReader();
		disciplinesReader.setObjectHandler(disciplineReader);

		disciplineReader.setStartListener(new ObjectStartListener()
		{
			@Override
			public void onStart(JsonObjectReader reader)
			{
				discipline = new Discipline();
				// Appending at start lets the handlers below fill an object already in the list.
				// This needs location to be set, which holds because the array lies inside a
				// location object.
				location.getDisciplines().add(discipline);
			}
		});

		disciplineReader.putHandler("disciplineId", new LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				discipline.id = value;
			}
		});

		disciplineReader.putHandler("gameId", new LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				discipline.gamesId = value;
			}
		});

		disciplineReader.putHandler("disciplineName", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				discipline.name = value;
			}
		});

		disciplineReader.putHandler("isSpecial", new BooleanFieldHandler() {
			@Override
			public void onBoolean(String name, boolean value) {
				discipline.isSpecial = value;
			}
		});
	}

	/**
	 * Returns the location last started. Read it from an end listener, before the next object
	 * replaces it.
	 */
	public Location getLocation()
	{
		return location;
	}
}

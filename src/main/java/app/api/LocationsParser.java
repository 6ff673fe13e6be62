/*
 * Collects each object of the "locations" array into a list through one LocationParser, whose end
 * listener appends the finished location. The array's end listener sets success. An empty array
 * still succeeds, but a response without a "locations" key never does.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import app.model.Location;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class LocationsParser extends ListResultParser
{
	private List<Location> locations = new ArrayList<>();
	private LocationParser locationParser = new LocationParser();

	public LocationsParser()
	{
		setupParser();
	}

	private void setupParser()
	{
		locationParser.setEndListener(new JsonObjectReader.ObjectEndListener() {
			@Override
			public void onEnd(JsonObjectReader reader) {
				locations.add(locationParser.getLocation());
			}
		});

		JsonArrayReader locationsReader = new JsonArrayReader();
		locationsReader.setObjectHandler(locationParser);
		locationsReader.setEndListener(new JsonArrayReader.ArrayEndListener() {
			@Override
			public void onEnd(int count, JsonArrayReader reader) {
				setSuccess(true);
			}
		});
		putArray("locations", locationsReader);
	}

	/**
	 * Returns the live list rather than a copy, holding the locations in array order.
	 */
	@Override
	public List<Location> getItems()
	{
		return locations;
	}
}

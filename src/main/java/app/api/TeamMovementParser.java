/*
 * Reads the "team_movements" array into a list of TeamMovement objects. Each object's start
 * creates and appends a movement, and the field handlers fill it in place. The success flag is set
 * only when the array ends. Dates and times are parsed with fixed patterns kept per parser
 * instance.
 */
package app.api;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import app.model.TeamMovement;
import app.nav.DateFormats;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class TeamMovementParser extends ListResultParser {

	/**
	 * Raw list returned directly by getItems; the parser keeps appending to it while reading.
	 */
	private List movements = new ArrayList();
	/**
	 * The movement for the object being read; field handlers depend on the start listener having
	 * set it.
	 */
	private TeamMovement currentMovement;
	/**
	 * The date-only field uses DateFormats.createDateFormat, while the time fields below use the
	 * UTC variant.
	 */
	private DateFormat dateFormat = DateFormats.createDateFormat("MM/dd/yyyy");
	private DateFormat dateTimeFormat = DateFormats.createUtcDateFormat("MM/dd/yyyy HH:mm");
	
	public TeamMovementParser() {
		buildParser();
	}
	private void buildParser() {
		JsonObjectReader object = new JsonObjectReader();
		object.setStartListener(new JsonObjectReader.ObjectStartListener() {			
			public void onStart(JsonObjectReader objectReader) {
				// The movement is appended at object start, so it is in the list even if none of
				// its fields appear.
				currentMovement = new TeamMovement();
				movements.add(currentMovement);
			}
		});
		object.putHandler("teamMovementId", new JsonObjectReader.LongFieldHandler() {
			public void onLong(String key, long value) {
				currentMovement.id = value;
			}
		});		
		object.putHandler("gameId", new JsonObjectReader.LongFieldHandler() {
			public void onLong(String key, long value) {
				currentMovement.gamesId = value;
			}
		});		
		object.putHandler("disciplineId", new JsonObjectReader.LongFieldHandler() {
			public void onLong(String key, long value) {
				currentMovement.disciplineId = value;
			}
		});		
		object.putHandler("movementDate", new JsonObjectReader.StringFieldHandler() {
			public void onString(String key, String value) {
				// An unparseable date is ignored and the field keeps its default from the new
				// TeamMovement.
				try {
					currentMovement.movementDate = dateFormat.parse(value);
				} catch (ParseException e) {}
			}
		});		
		object.putHandler("village", new JsonObjectReader.StringFieldHandler() {
			public void onString(String key, String value) {
				currentMovement.village = value;
			}
		});		
		object.putHandler("destination", new JsonObjectReader.StringFieldHandler() {
			public void onString(String key, String value) {
				currentMovement.destination = value;
			}
		});		
		// Times use the UTC pattern MM/dd/yyyy HH:mm, matching what MovementUpdateRequest sends.
		// Parse failures leave the field unset.
		object.putHandler("timeDepartVillage", new JsonObjectReader.StringFieldHandler() {
			public void onString(String key, String value) {
				try {
					currentMovement.departVillageTime = dateTimeFormat.parse(value);
				} catch (ParseException e) {}
			}
		});		
		object.putHandler("timeDepartDestination", new JsonObjectReader.StringFieldHandler() {
			public void onString(String key, String value) {
				try {
					currentMovement.departDestinationTime = dateTimeFormat.parse(value);
				} catch (ParseException e) {}
			}
		});		
		// Read as an int; the other numeric fields here are read as longs.
		object.putHandler("totalNumberPeople", new JsonObjectReader.IntFieldHandler() {			
			public void onInt(String key, int value) {
				currentMovement.totalPeople = value;
			}
		});		
		object.putHandler("transportationMode", new JsonObjectReader.StringFieldHandler() {
			public void onString(String key, String value) {
				currentMovement.transportationMode = value;
			}
		});
		object.putHandler("notes", new JsonObjectReader.StringFieldHandler() {
			public void onString(String key, String value) {
				currentMovement.notes = value;
			}
		});
		object.putHandler("timeModified", new JsonObjectReader.StringFieldHandler() {
			public void onString(String key, String value) {
				try {
					currentMovement.modifiedTime = dateTimeFormat.parse(value);
				} catch (ParseException e) {}
			}
		});		
		object.putHandler("timeExported", new JsonObjectReader.StringFieldHandler() {
			public void onString(String key, String value) {
				try {
					currentMovement.exportedTime = dateTimeFormat.parse(value);
				} catch (ParseException e) {}
			}
		});		
		JsonArrayReader array = new JsonArrayReader();
		array.setObjectHandler(object);
		// Runs only when the array closes. If the key is missing, success is never set and
		// getItems stays empty.
		array.setEndListener(new JsonArrayReader.ArrayEndListener() {
			public void onEnd(int count, JsonArrayReader arrayReader) {
				TeamMovementParser.this.setSuccess(true);
			}
		});
		// The array key is snake case, unlike the camel case field keys inside each object.
		putArray("team_movements", array);
	}
	public List getItems() {
		return movements;
	}

}

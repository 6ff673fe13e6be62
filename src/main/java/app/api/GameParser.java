/*
 * Reads one game object into a Game model. It maps each JSON key to a field, parses the two date
 * strings with a month/day/year pattern, and marks itself loaded when the object ends. The start
 * listener creates a fresh Game and the handlers write into it, so getGame is complete only after
 * the object's end. GameConfigsRequest checks isLoaded after a read, while GamesParser collects
 * getGame in an end listener of its own.
 */
package app.api;

import java.text.DateFormat;
import java.text.ParseException;

import app.model.Game;
import app.nav.DateFormats;
import net.jalvovia.JsonObjectReader;

public class GameParser extends JsonObjectReader
{
	/**
	 * Each parser has its own format instance. DateFormat is not thread-safe, so sharing one
	 * across concurrent reads would need care. The pattern is a two-digit month, a two-digit day
	 * and a four-digit year, separated by slashes.
	 */
	private DateFormat dateFormat = DateFormats.createDateFormat("MM/dd/yyyy");
	private Game game;
	/**
	 * Only the end listener sets this, and nothing resets it, so it stays true for this instance
	 * after the first complete object.
	 */
	private boolean loaded;

	GameParser()
	{
		setupMappings();
	}

	private void setupMappings()
	{
		// A new Game is created per object, so a parser reused across an array yields distinct
		// instances.
		setStartListener(reader -> createGame(reader));
		setEndListener(reader -> markLoaded(reader));
		putHandler("gameId", new LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				game.id = value;
			}
		});

		// The JSON key and the model field differ: the email body text is stored as the guest pass
		// instructions.
		putHandler("guestPassGrantedEmailBody", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				game.guestPassGrantedInstructions = value;
			}
		});

		putHandler("guestPassIntro", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				game.guestPassIntro = value;
			}
		});

		putHandler("guestRegistrationUrl", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				game.guestRegistrationUrl = value;
			}
		});

		putHandler("logoUrl", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				game.logoUrl = value;
			}
		});

		putHandler("name", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				game.name = value;
			}
		});

		putHandler("startDate", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				// A string that fails to parse is ignored, leaving startDate as it was on the new
				// Game.
				try { game.startDate = dateFormat.parse(value); }
				catch (ParseException ignored) { }
			}
		});

		putHandler("endDate", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				try { game.endDate = dateFormat.parse(value); }
				catch (ParseException ignored) { }
			}
		});

		putHandler("tzName", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				game.timeZoneName = value;
			}
		});

		putHandler("tzIdentifier", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				game.timeZoneIdentifier = value;
			}
		});

		// The int is stored unchanged in the field named for milliseconds; no unit conversion
		// happens here.
		putHandler("utcOffset", new IntFieldHandler() {
			@Override
			public void onInt(String name, int value) {
				game.timeZoneUtcOffsetMillis = value;
			}
		});

		putHandler("latitude", new DoubleFieldHandler() {
			@Override
			public void onDouble(String name, double value) {
				game.latitude = value;
			}
		});

		putHandler("longitude", new DoubleFieldHandler() {
			@Override
			public void onDouble(String name, double value) {
				game.longitude = value;
			}
		});

		putHandler("location", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				game.location = value;
			}
		});

		putHandler("usEmergencyContactNumber", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				game.emergencyUsPhone = value;
			}
		});

		putHandler("emergencyContactNumber", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				game.emergencyLocalPhone = value;
			}
		});

		putHandler("feedbackEmail", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				game.feedbackEmail = value;
			}
		});

		putHandler("isCurrent", new BooleanFieldHandler() {
			@Override
			public void onBoolean(String name, boolean value) {
				game.isCurrent = value;
			}
		});
	}

	private void createGame(JsonObjectReader reader)
	{
		game = new Game();
	}

	private void markLoaded(JsonObjectReader reader)
	{
		loaded = true;
	}

	public Game getGame()
	{
		return game;
	}

	/**
	 * True once any game object has ended, whichever fields it carried.
	 */
	public boolean isLoaded()
	{
		return loaded;
	}
}

/*
 * Maps one JSON user-game object onto a UserGame, along with its nested "disciplines" array. The
 * outer start listener creates the UserGame. A second reader handles each discipline element,
 * creating a UserDiscipline at its start and appending it to the game's list. Both levels have a
 * "permissions" key, but each is bound to a different reader, so the values never mix.
 */
package app.api;

import app.model.UserDiscipline;
import app.model.UserGame;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class UserGameParser extends JsonObjectReader {

	private UserGame userGame;
	/**
	 * The discipline element being read; its handlers write here, and it is replaced at each
	 * element start.
	 */
	private UserDiscipline discipline;
	
	public UserGameParser() {
		buildParser();
	}

	private void buildParser() {
		setStartListener(new ObjectStartListener() {
			public void onStart(JsonObjectReader objectReader) {
				userGame = new UserGame();
			}});
		putHandler("appUserId", new LongFieldHandler() {
			public void onLong(String key, long value) {
				userGame.appUserId = value;
			}
			
		});
		putHandler("userGameId", new LongFieldHandler() {
			public void onLong(String key, long value) {
				userGame.id = value;
			}
			
		});
		putHandler("gameId", new LongFieldHandler() {
			public void onLong(String key, long value) {
				userGame.gameId = value;
			}
			
		});
		putHandler("icalFeedToken", new StringFieldHandler() {
			public void onString(String key, String value) {
				userGame.icalFeedToken = value;
			}			
		});
		putHandler("permissions", new StringFieldHandler() {
			public void onString(String key, String value) {
				userGame.permissions = value;
			}			
		});
		
		// Discipline elements are read by their own JsonObjectReader. Its handlers only apply
		// inside the array, so appUserId and permissions here do not clash with the outer keys.
		JsonArrayReader disciplines = new JsonArrayReader();
		putArray("disciplines", disciplines);
		JsonObjectReader userDiscipline = new JsonObjectReader();
		disciplines.setObjectHandler(userDiscipline);

		userDiscipline.setStartListener(new ObjectStartListener() {
			public void onStart(JsonObjectReader objectReader) {
				discipline = new UserDiscipline();
				// Copies userGame.id as it is when the element starts. This is correct only if
				// userGameId comes before disciplines in the JSON; otherwise the discipline gets
				// the id value from before userGameId was read.
				discipline.userGameId = userGame.id;
				userGame.disciplines.add(discipline);
			}
		});
		userDiscipline.putHandler("appUserId", new LongFieldHandler() {
			public void onLong(String key, long value) {
				discipline.appUserId = value;
			}
		});
		userDiscipline.putHandler("userDisciplineId", new LongFieldHandler() {
			public void onLong(String key, long value) {
				discipline.id = value;
			}
		});
		userDiscipline.putHandler("disciplineId", new LongFieldHandler() {
			public void onLong(String key, long value) {
				discipline.disciplineId = value;
			}
		});
		userDiscipline.putHandler("permissions", new StringFieldHandler() {
			public void onString(String key, String value) {
				discipline.permissions = value;
			}
		});
		// A boolean handler; hidden is read as a JSON boolean.
		userDiscipline.putHandler("hidden", new BooleanFieldHandler() {
			public void onBoolean(String key, boolean value) {
				discipline.hidden = value;
			}
		});
		
		
	}

	/**
	 * Stays null if the reader never saw a user-game object start.
	 */
	public UserGame getUserGame() {
		return userGame;
	}
	
}

/*
 * Fetches one user game by id and replaces its stored UserGame and UserDiscipline rows with the
 * parsed data. The "userGame" object is routed to a UserGameParser, and the results are saved in
 * one batch.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;
import java.util.List;

import data.ContentStore;
import data.QueryParams;
import app.model.UserDiscipline;
import app.model.UserGame;
import net.jalvovia.HttpRequest;
import net.jalvovia.JsonObjectReader;

public class UserGameRequest extends ApiRequest {

	private long userGameId;
	private ContentStore client;

	public UserGameRequest(long userGameId, ContentStore client) {
		super("https://api.service.example/api/users/userGames/" + userGameId);
		this.userGameId = userGameId;
		this.client = client;
	}

	@Override
	public HttpRequest getRequest() {
		return this;
	}

	@Override
	public boolean isSuccess() {
		// Always true; parseJson saves whatever was read, with no success check.
		return true;
	}

	@Override
	public String getError() {
		return null;
	}
	
	@Override
	public void parseJson(JsonReader reader) throws IOException {
		UserGameParser userGameParser = new UserGameParser();
		JsonObjectReader root = new JsonObjectReader();
		root.putObject("userGame", userGameParser);
		root.read(reader);
		saveUserGame(userGameParser);
	}
	
	private void saveUserGame(UserGameParser userGameParser) {
		ContentStore.Batch batch = client.newBatch();
		// Both deletes filter by this request's id, not by the id in the response, and they are
		// committed even if nothing was parsed.
		batch.delete(UserGame.contentUri, QueryParams.ofString("user_game_id", Long.toString(userGameId)));
		batch.delete(UserDiscipline.contentUri, QueryParams.ofString("user_discipline_user_game_id", Long.toString(userGameId)));
		UserGame userGame = userGameParser.getUserGame();
		// When the response has no userGame object, only the deletes run, so the local rows for
		// this id are removed and nothing replaces them.
		if (userGame != null) {
			batch.add(userGame);
			// Disciplines are stored as separate rows; each carries the userGameId copied from the
			// parser when it was created.
			for (UserDiscipline ud : (List<UserDiscipline>) userGame.disciplines) {
				batch.add(ud);
			}
		}
		batch.commit();			
	}

}

/*
 * Fetches one app user by id and reads the response's "userApp" object with AppUserParser. It then
 * replaces that user's stored rows with the parsed user and its games. The deletes are keyed on
 * the id given to the constructor, not on the parsed one.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;

import app.model.AppUser;
import app.model.UserDiscipline;
import app.model.UserGame;
import net.jalvovia.HttpRequest;
import net.jalvovia.JsonObjectReader;
import data.ContentStore;
import data.QueryParams;

public class UserAppRequest extends ApiRequest
{
	private long userAppId;
	private ContentStore client;

	public UserAppRequest(long userAppId, ContentStore client)
	{
		super("https://backend.example/api/users/userApps/" + userAppId);
		this.userAppId = userAppId;
		this.client = client;
	}

	@Override
	public HttpRequest getRequest() {
		return this;
	}

	private void saveUserApp(AppUserParser parser)
	{
		ContentStore.Batch batch = client.beginBatch();
		batch.delete(AppUser.contentUri, QueryParams.of("app_user_id", Long.toString(userAppId)));
		batch.delete(UserGame.contentUri, QueryParams.of("user_game_app_user_id", Long.toString(userAppId)));
		// User discipline rows for this user are deleted, and this method inserts no new ones.
		batch.delete(UserDiscipline.contentUri, QueryParams.of("user_discipline_app_user_id", Long.toString(userAppId)));

		// getAppUser is null when the response has no "userApp" object, since only the parser's
		// start listener creates the user.
		AppUser appUser = parser.getAppUser();
		batch.insert(appUser);
		for (UserGame game: appUser.games)
			batch.insert(game);
		batch.commit();
	}

	@Override
	public void parseJson(JsonReader reader) throws IOException
	{
		AppUserParser parser = new AppUserParser();
		JsonObjectReader userAppReader = new JsonObjectReader();
		userAppReader.putObject("userApp", parser);
		userAppReader.read(reader);

		// Saves with no success check, unlike the games and locations requests.
		saveUserApp(parser);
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

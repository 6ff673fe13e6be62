/*
 * Fetches all games. When the "games" array was read, it replaces the whole stored games table
 * with the parsed list in one batch.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;

import app.model.Game;
import net.jalvovia.HttpRequest;
import data.ContentStore;

public class GamesRequest extends ApiRequest
{
	private ContentStore client;

	public GamesRequest(ContentStore client)
	{
		super("https://backend.example/api/games");
		this.client = client;
	}

	@Override
	public HttpRequest getRequest() {
		return this;
	}

	private void saveGames(GamesParser parser)
	{
		ContentStore.Batch batch = client.beginBatch();
		// Every game row is deleted first, so games absent from the response are removed. An empty
		// array empties the table.
		batch.deleteAll(Game.contentUri);
		for (Game game: parser.getItems())
			batch.insert(game);
		batch.commit();
	}

	@Override
	public void parseJson(JsonReader reader) throws IOException
	{
		GamesParser gamesParser = new GamesParser();
		gamesParser.read(reader);

		// Without a "games" array, success stays false and the stored games are left untouched.
		if (gamesParser.isSuccess())
			saveGames(gamesParser);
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

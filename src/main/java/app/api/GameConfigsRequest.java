/*
 * Fetches game configs from one response object: a "game" object read with GameParser and a
 * "gameConfigs" array read with GameConfigParser. It then replaces the stored game and its
 * configs. The array's start listener clears the list, and each config object's end listener
 * appends the parser's config. Saving happens only when the game object was read to its end,
 * because the deletes are keyed on that game's id.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.model.Game;
import app.model.GameConfig;
import net.jalvovia.HttpRequest;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;
import data.ContentStore;
import data.QueryParams;

public class GameConfigsRequest extends ApiRequest
{
	private ContentStore client;
	private GameParser gameParser;
	private List<GameConfig> gameConfigs;

	public GameConfigsRequest(ContentStore client)
	{
		super("https://backend.example/api/gameConfigs");
		this.client = client;
		gameParser = new GameParser();
		gameConfigs = new ArrayList<>();
	}

	@Override
	public HttpRequest getRequest() {
		return this;
	}

	private void saveGameConfig(GameParser gameParser)
	{
		Game game = gameParser.getGame();
		// Deletes the game row and its configs by the parsed game id, then inserts both. For
		// example, game id 42 deletes the rows whose games_id or games_config_games_id equals
		// "42".
		client.beginBatch()
				.delete(Game.contentUri, QueryParams.of("games_id", Long.toString(game.id)))
				.delete(GameConfig.contentUri, QueryParams.of("games_config_games_id", Long.toString(game.id)))
				.insert(game)
				.insertAll(gameConfigs)
				.commit();
	}

	@Override
	public void parseJson(JsonReader reader) throws IOException
	{
		JsonObjectReader objectReader = new JsonObjectReader();
		// A new game parser per read, so a game loaded by an earlier read is not saved again.
		gameParser = new GameParser();
		objectReader.putObject("game", gameParser);

		JsonArrayReader arrayReader = new JsonArrayReader();
		objectReader.putArray("gameConfigs", arrayReader);
		// gameConfigs is a field that lasts across reads, so clearing at array start drops entries
		// from an earlier read. A response with no "gameConfigs" array never clears it.
		arrayReader.setStartListener(new JsonArrayReader.ArrayStartListener() {
			@Override
			public void onStart(JsonArrayReader array) {
				gameConfigs.clear();
			}
		});

		GameConfigParser gameConfigParser = new GameConfigParser();
		gameConfigParser.setEndListener(new JsonObjectReader.ObjectEndListener() {
			@Override
			public void onEnd(JsonObjectReader reader) {
				gameConfigs.add(gameConfigParser.getConfig());
			}
		});
		arrayReader.setObjectHandler(gameConfigParser);

		objectReader.read(reader);

		// With no "game" object, isLoaded stays false and nothing is stored, even when configs
		// were parsed.
		if (gameParser.isLoaded())
			saveGameConfig(gameParser);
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

/*
 * Collects each object of the "games" array into a list of Games through one shared GameParser.
 * Its end listener appends the finished game. The array's end listener sets success, so a response
 * with no "games" array never succeeds.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import app.model.Game;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class GamesParser extends ListResultParser
{
	private List<Game> games = new ArrayList<>();
	private GameParser gameParser = new GameParser();

	public GamesParser()
	{
		setupParser();
	}

	private void setupParser()
	{
		gameParser.setEndListener(new JsonObjectReader.ObjectEndListener() {
			@Override
			public void onEnd(JsonObjectReader reader) {
				games.add(gameParser.getGame());
			}
		});

		JsonArrayReader gamesReader = new JsonArrayReader();
		gamesReader.setObjectHandler(gameParser);
		gamesReader.setEndListener(new JsonArrayReader.ArrayEndListener() {
			@Override
			public void onEnd(int count, JsonArrayReader reader) {
				// Runs on array end even for an empty array, so zero games still counts as
				// success.
				setSuccess(true);
			}
		});
		putArray("games", gamesReader);
	}

	@Override
	public List<Game> getItems()
	{
		// Returns the live list, in array order.
		return games;
	}
}

/*
 * Reads one app user object into an AppUser, including its nested "games" array as UserGame
 * entries. The outer start listener creates the AppUser. Each games object start creates a
 * UserGame and appends it at once, so the game handlers fill an object already in appUser.games.
 * The fields appUser and userGame are state shared with the handlers, so every handler relies on
 * its start listener having run first.
 */
package app.api;

import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;
import app.model.AppUser;
import app.model.UserGame;

public class AppUserParser extends JsonObjectReader
{
	private AppUser appUser;
	private UserGame userGame;

	public AppUserParser()
	{
		setupMappings();
	}

	private void setupMappings()
	{
		setStartListener(reader -> createAppUser(reader));

		putHandler("appUserId", new LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				appUser.id = value;
			}
		});

		putHandler("appId", new LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				appUser.appId = value;
			}
		});

		putHandler("appKey", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				appUser.appKey = value;
			}
		});

		putHandler("appUserToken", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				appUser.token = value;
			}
		});

		// The key "permissions" is mapped twice: once on the user here and once on each game
		// below. Each reader keeps its own handler map, so the two never collide.
		putHandler("permissions", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				appUser.permissions = value;
			}
		});

		JsonArrayReader gamesReader = new JsonArrayReader();
		putArray("games", gamesReader);

		JsonObjectReader gameReader = new JsonObjectReader();
		gamesReader.setObjectHandler(gameReader);

		// The game is appended at start rather than at end. It therefore sits in the list while
		// its fields are still being set, and it stays there even if the object holds no known
		// keys.
		gameReader.setStartListener(new ObjectStartListener()
		{
			@Override
			public void onStart(JsonObjectReader reader)
			{
				userGame = new UserGame();
				appUser.games.add(userGame);
			}
		});

		gameReader.putHandler("userGameId", new LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				userGame.id = value;
			}
		});

		// The game's appUserId is taken from the game object itself, not copied from the parent
		// user.
		gameReader.putHandler("appUserId", new LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				userGame.appUserId = value;
			}
		});

		gameReader.putHandler("gameId", new LongFieldHandler() {
			@Override
			public void onLong(String name, long value) {
				userGame.gameId = value;
			}
		});

		gameReader.putHandler("icalFeedToken", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				userGame.icalFeedToken = value;
			}
		});

		gameReader.putHandler("permissions", new StringFieldHandler() {
			@Override
			public void onString(String name, String value) {
				userGame.permissions = value;
			}
		});
	}

	private void createAppUser(JsonObjectReader reader)
	{
		appUser = new AppUser();
	}

	/**
	 * Returns the user built from the last object started, or null if no object was read.
	 */
	public AppUser getAppUser()
	{
		return appUser;
	}
}

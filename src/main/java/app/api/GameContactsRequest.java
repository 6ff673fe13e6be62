/*
 * Fetches all game contacts and replaces the stored contacts for the current game with the parsed
 * list.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;

import data.ContentStore;
import data.QueryParams;
import app.model.GameContact;
import net.jalvovia.HttpRequest;

public class GameContactsRequest extends ApiRequest {

	private ContentStore client;
	private SessionStore sessionStore;

	public GameContactsRequest(ContentStore client, SessionStore sessionStore) {
		super("https://api.service.example/api/gameContacts");
		this.client = client;
		this.sessionStore = sessionStore;		
	}

	@Override
	public HttpRequest getRequest() {
		return this;
	}

	/**
	 * Always true; the real gate is the parser's success flag in parseJson.
	 */
	@Override
	public boolean isSuccess() {
		return true;
	}

	@Override
	public String getError() {
		return null;
	}
	
	@Override
	public void parseJson(JsonReader reader) throws IOException {
		GameContactsParser parser = new GameContactsParser();
		parser.read(reader);
		// Without a completed gameContacts array nothing is deleted, so a malformed response keeps
		// the existing contacts.
		if (parser.isSuccess()) {
			saveContacts(parser);
		}
	}
	
	private void saveContacts(GameContactsParser parser) {
		ContentStore.Batch batch = client.newBatch();
		// Turned into a string for the query filter. It is "0" when no games id is stored, so only
		// rows with that games id would be removed.
		String gamesId = Long.toString(sessionStore.getGamesId());		
		batch.delete(GameContact.contentUri, QueryParams.ofString("game_contact_games_id", gamesId));
		batch.addAll(parser.getContacts());
		batch.commit();			
	}

}

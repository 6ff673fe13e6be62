/*
 * Reads the "gameContacts" array and collects one GameContact per element. The contact is taken
 * from GameContactParser when each object ends. Success is flagged only when the array's end is
 * reached.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class GameContactsParser extends ListResultParser {

	/**
	 * Same list instance returned by both getItems and getContacts.
	 */
	private List contacts = new ArrayList();
	private GameContactParser contactParser;
	
	public GameContactsParser() {
		contactParser = new GameContactParser();
		buildParser();
	}
	
	private void buildParser() {
		// The contact is collected at object end rather than start, so it is added only after all
		// of its fields are filled.
		contactParser.setEndListener(this::addContact);
		JsonArrayReader array = new JsonArrayReader();
		array.setObjectHandler(contactParser);
		array.setEndListener(this::onFinished);
		putArray("gameContacts", array);
	}

	private void addContact(JsonObjectReader reader) {
		contacts.add(contactParser.getContact());
	}

	/**
	 * If the response has no gameContacts array, this never runs and setSuccess(true) is never
	 * called.
	 */
	private void onFinished(int count, JsonArrayReader reader) {
		setSuccess(true);
	}

	@Override
	public List getItems() {
		return contacts;
	}

	public List getContacts() {
		return contacts;
	}

	
}

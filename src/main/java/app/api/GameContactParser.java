/*
 * Maps one JSON game-contact object onto a GameContact. A new instance is created when each object
 * starts, and each handler copies one key onto it. gameId becomes gamesId, which is the column
 * GameContactsRequest filters on when it replaces contacts.
 */
package app.api;

import app.model.GameContact;
import net.jalvovia.JsonObjectReader;

public class GameContactParser extends JsonObjectReader {

	private GameContact contact;

	
	public GameContactParser() {
		buildParser();
	}

	private void buildParser() {
		// A new GameContact is created for every object, so the instance returned earlier by
		// getContact is not overwritten by the next object.
		setStartListener(this::createContact);
		putHandler("gameContactId", new LongFieldHandler() {
			public void onLong(String key, long value) {
				contact.id = value;
			}
		});
		putHandler("gameId", new LongFieldHandler() {
			public void onLong(String key, long value) {
				contact.gamesId = value;
			}
		});
		putHandler("name", new StringFieldHandler() {
			public void onString(String key, String value) {
				contact.name = value;
			}
		});
		putHandler("phoneNumber", new StringFieldHandler() {
			public void onString(String key, String value) {
				contact.phoneNumber = value;
			}
		});
		putHandler("smsNumber", new StringFieldHandler() {
			public void onString(String key, String value) {
				contact.smsNumber = value;
			}
		});
		putHandler("whatsappNumber", new StringFieldHandler() {
			public void onString(String key, String value) {
				contact.whatsappNumber = value;
			}
		});
		putHandler("email", new StringFieldHandler() {
			public void onString(String key, String value) {
				contact.email = value;
			}
		});
		// The JSON key contactType is stored in the field type.
		putHandler("contactType", new StringFieldHandler() {
			public void onString(String key, String value) {
				contact.type = value;
			}
		});
	}

	private void createContact(JsonObjectReader reader) {
		contact = new GameContact();
	}

	/**
	 * Returns the contact for the object most recently started. GameContactsParser reads it from
	 * its end listener, after every field has been set.
	 */
	public GameContact getContact() {
		return contact;
	}

}

/*
 * Sends a PUT to api/contacts/{id} with the contact's name, title and phone fields, and saves that
 * same Contact locally only after the server reports success.
 */
package app.api;

import android.util.JsonReader;

import java.io.IOException;

import data.ContentStore;
import app.model.Contact;
import net.jalvovia.HttpRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUpdateRequest extends SimpleApiRequest {

	private final Contact contact;
	private final ContentStore client;
	
	public ContactUpdateRequest(Contact contact, ContentStore client) {
		super("api/contacts/" + contact.id);
		setMethod(HttpRequest.HttpMethod.PUT);
		this.contact = contact;
		this.client = client;
		try {
			setBody(new JSONObject()
					.put("firstName", contact.firstName)
					.put("lastName", contact.lastName)
					.put("title", contact.title)
					.put("phone", contact.phone)
					.put("phoneAlt", contact.phoneAlt));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void parseJson(JsonReader json) throws IOException {
		// The base class reads the response first so that isSuccess reflects the server's answer.
		// What gets saved is the in-memory contact as sent, not data from the response.
		super.parseJson(json);
		if (isSuccess()) {			
			client.save(contact);					
		}
	}


}

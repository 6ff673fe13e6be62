/*
 * Downloads the contact list for the session's game. When the reply holds a "contacts" array, it
 * replaces that game's stored contacts and contact-discipline links in one batch. parseJson reads
 * the body with ContactsResponse, records success, and only then writes to the store.
 */
package app.api;

import static data.QueryParams.of;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import data.ContentStore;
import app.model.Contact;
import app.model.ContactDiscipline;
import app.model.Discipline;
import net.jalvovia.HttpRequest;

/**
 * Synchronize Contact related tables and data.
 */
public class ContactSyncRequest extends ApiRequest {

  private ContentStore database;
  private SessionStore session;
  private boolean success;

  public ContactSyncRequest(ContentStore database, SessionStore session) {
    super("https://api.app.example/api/contacts");
    this.database = database;
    this.session = session;
  }

  private void storeContacts(ContactsResponse response) {
    ContentStore.Batch transaction = database.beginTransaction();
    String gameKey = Long.toString(session.getGamesId());

    // Deleting before putting removes contacts that are gone from the server. Both deletes are
    // keyed on the session's game id, so other games' rows stay.
    transaction.delete(Contact.contentUri, of(
        "contact_games_id",
        gameKey
    ));
    transaction.delete(ContactDiscipline.contentUri, of(
        "contact_discipline_games_id",
        gameKey
    ));

    List<Discipline> disciplines = new ArrayList<>();
    for (Contact contact : response.getContacts()) {
      transaction.put(contact);

      for (Discipline discipline : (List<Discipline>) contact.getContactDisciplines()) {
        // Each distinct discipline, as judged by equals, is collected once and saved after the
        // loop, while a link row is still written for every contact-discipline pair.
        if (!disciplines.contains(discipline)) {
          disciplines.add(discipline);
        }

        transaction.put(new ContactDiscipline(contact.id, discipline.id, contact.gamesId));
      }
    }

    transaction.save(disciplines);
    transaction.commit();
  }

  @Override
  public String getError() {
    return null;
  }

  @Override
  public HttpRequest getRequest() {
    return this;
  }

  @Override
  public boolean isSuccess() {
    // True only when the response held the "contacts" array.
    return success;
  }

  @Override
  public void parseJson(JsonReader reader) throws IOException {
    ContactsResponse response = new ContactsResponse();
    response.read(reader);
    success = response.isSuccess();

    if (response.isSuccess()) {
      storeContacts(response);
    }
  }
}

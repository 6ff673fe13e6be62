/*
 * Collects every object in the "contacts" array into a list. One ContactParser is reused, and its
 * end listener appends each finished Contact. Success is set only when that array ends, so a reply
 * without "contacts" never sets it, while an empty array does.
 */
package app.api;

import java.util.ArrayList;
import java.util.List;

import app.model.Contact;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class ContactsResponse extends ListResultParser {

  private List<Contact> contacts = new ArrayList<>();
  private ContactParser parser = new ContactParser();

  public ContactsResponse() {
    registerFields();
  }

  private void registerFields() {
    parser.setEndListener(new ObjectEndListener() {
      @Override
      public void onEnd(JsonObjectReader reader) {
        contacts.add(parser.getContact());
      }
    });

    JsonArrayReader arrayReader = new JsonArrayReader();
    arrayReader.setObjectHandler(parser);
    arrayReader.setEndListener(new JsonArrayReader.ArrayEndListener() {
      @Override
      public void onEnd(int length, JsonArrayReader reader) {
        setSuccess(true);
      }
    });
    putArray("contacts", arrayReader);
  }

  @Override
  public List getItems() {
    return contacts;
  }

  public List<Contact> getContacts() {
    return contacts;
  }
}

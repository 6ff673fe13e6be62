/*
 * Builds a Contact from one streamed JSON object by mapping known keys onto its fields through
 * typed handlers registered in the constructor. A new Contact is created whenever an object
 * starts, so one instance can serve every element of an array. Callers read getContact from an end
 * listener, before the next object begins. Objects in a "disciplines" array go to a nested reader
 * that creates one Discipline per object, appends it to the contact's discipline list and fills it
 * as keys arrive.
 */
package app.api;

import app.model.Contact;
import app.model.Discipline;
import net.jalvovia.JsonArrayReader;
import net.jalvovia.JsonObjectReader;

public class ContactParser extends JsonObjectReader {

  private Discipline discipline;
  private Contact contact;

  public ContactParser() {
    registerFields();
  }

  private void registerFields() {
    setStartListener(new JsonObjectReader.ObjectStartListener() {
      @Override
      public void onStart(JsonObjectReader reader) {
        // A fresh instance per object means a reused parser returns a different Contact for each
        // element. Keys missing from an object keep the new Contact's defaults, not the previous
        // contact's values.
        contact = new Contact();
      }
    });

    putHandler("appUserId", new LongFieldHandler() {
      @Override
      public void onLong(String name, long value) {
        contact.id = value;
      }
    });
    // The contact's "gameId" fills gamesId; the same key inside a discipline fills that
    // discipline's gamesId.
    putHandler("gameId", new LongFieldHandler() {
      @Override
      public void onLong(String name, long value) {
        contact.gamesId = value;
      }
    });
    putHandler("email", new StringFieldHandler() {
      @Override
      public void onString(String name, String value) {
        contact.email = value;
      }
    });
    putHandler("first", new StringFieldHandler() {
      @Override
      public void onString(String name, String value) {
        contact.firstName = value;
      }
    });
    putHandler("last", new StringFieldHandler() {
      @Override
      public void onString(String name, String value) {
        contact.lastName = value;
      }
    });
    putHandler("phone", new StringFieldHandler() {
      @Override
      public void onString(String name, String value) {
        contact.phone = value;
      }
    });
    putHandler("phoneAlt", new StringFieldHandler() {
      @Override
      public void onString(String name, String value) {
        contact.phoneAlt = value;
      }
    });
    putHandler("role", new StringFieldHandler() {
      @Override
      public void onString(String name, String value) {
        contact.role = value;
      }
    });
    putHandler("title", new StringFieldHandler() {
      @Override
      public void onString(String name, String value) {
        contact.title = value;
      }
    });

    putHandler("disciplineAdmin", new BooleanFieldHandler() {
      @Override
      public void onBoolean(String name, boolean value) {
        contact.disciplineAdmin = value;
      }
    });

    putHandler("allDisciplines", new BooleanFieldHandler() {
      @Override
      public void onBoolean(String name, boolean value) {
        contact.allDisciplines = value;
      }
    });

    putHandler("isTransportationManager", new BooleanFieldHandler() {
      @Override
      public void onBoolean(String name, boolean value) {
        contact.isTransportationManager = value;
      }
    });

    JsonArrayReader jsonDisciplineReader = new JsonArrayReader();
    putArray("disciplines", jsonDisciplineReader);

    // One reader handles every discipline object; the shared discipline field always points at the
    // one being filled.
    JsonObjectReader disciplineReader = new JsonObjectReader();
    jsonDisciplineReader.setObjectHandler(disciplineReader);
    disciplineReader.setStartListener(new ObjectStartListener() {
      @Override
      public void onStart(JsonObjectReader reader) {
        discipline = new Discipline();
        // Added at start, before its fields are read, so the list keeps the order of the array.
        // This relies on contact having been created by the enclosing object's start.
        contact.getContactDisciplines().add(discipline);
      }
    });

    disciplineReader.putHandler("disciplineId", new LongFieldHandler() {
      @Override
      public void onLong(String name, long value) {
        discipline.id = value;
      }
    });

    disciplineReader.putHandler("gameId", new LongFieldHandler() {
      @Override
      public void onLong(String name, long value) {
        discipline.gamesId = value;
      }
    });

    disciplineReader.putHandler("disciplineName", new StringFieldHandler() {
      @Override
      public void onString(String name, String value) {
        discipline.name = value;
      }
    });

    disciplineReader.putHandler("isSpecial", new BooleanFieldHandler() {
      @Override
      public void onBoolean(String name, boolean value) {
        discipline.isSpecial = value;
      }
    });
  }

  /**
   * Returns the contact from the latest object, or null before any object has started.
   */
  public Contact getContact() {
    return contact;
  }
}

/*
 * Contact person record for one games id that writes its scalar fields to ContentValues for
 * "contacts". Identity rests on id alone, so equals and hashCode agree for sets and maps.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

import java.util.ArrayList;
import java.util.List;

public class Contact implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("contacts");
    
    public long id;
    public long gamesId;
    public String firstName;
    public String lastName;
    public String title;
    public String role;
    public String email;
    public String phone;
    public String phoneAlt;
    public boolean allDisciplines;
    public boolean disciplineAdmin;
    public boolean isTransportationManager;
    /**
     * getContactDisciplines returns this same list, so callers add to it directly; toContentValues
     * doesn't write it.
     */
    private List contactDisciplines = new ArrayList();

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("contact_id", id);
        cv.put("contact_games_id", gamesId);
        cv.put("first_name", firstName);
        cv.put("last_name", lastName);
        cv.put("title", title);
        cv.put("phone", phone);
        cv.put("phone_alt", phoneAlt);
        cv.put("email", email);
        cv.put("role", role);
        // The three flags are stored as the integers 1 or 0.
        cv.put("discipline_admin", disciplineAdmin ? 1 : 0);
        cv.put("all_disciplines", allDisciplines ? 1 : 0);
        cv.put("is_transportation_manager", isTransportationManager ? 1 : 0);
        return cv;
    }

    public List getContactDisciplines() {
        return contactDisciplines;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass never equals a Contact
        // with the same id.
        if (o == null || this.getClass() != o.getClass()) return false;
        Contact contact = (Contact)o;
        return this.id == contact.id;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves, which matches equals
        // comparing only id; id 5 hashes to 5.
        return (int)(this.id ^ (this.id >>> 32));
    }
    
    @Override
    public String toString() {
        // Null names print as "null", so a contact with only firstName "Ann" shows "Ann null".
        return firstName + " " + lastName;
    }
}

/*
 * Reads the contacts of one game from the contacts index query, one row per contact and discipline
 * pair. The constructors build a base selection on game id and optionally narrow it to one contact
 * or one discipline name. readList merges the rows into one Contact per id with its list of
 * disciplines, and readItem maps the contact columns of a row.
 */
package app.network;

import android.database.Cursor;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import games.db.GamesDatabaseHelper;
import app.model.Contact;
import app.model.Discipline;
import app.data.LocalQuery;
import data.QueryParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the contacts of one game from a join of contacts with their disciplines, one row per
 * contact and discipline pair, sorted by last then first name.
 */
public class ContactQuery extends LocalQuery<Contact> {

    /**
     * The raw query URI carries the contacts index SQL that produces the joined columns.
     */
    private static final Uri uri = GamesContentProvider.getRawQueryUri(GamesDatabaseHelper.IndexSchema.contactsIndexSql);

    public ContactQuery(long gamesId) {
        super(uri);

        // Every contacts column is read, since a loaded contact may be written back whole.
        setProjection(new String[]{
                // Contact
                "contact_id", // 0
                "contact_games_id",
                "first_name",
                "last_name",
                "title",
                "phone",
                "phone_alt",
                "email",
                "role",
                "discipline_admin",
                "all_disciplines",
                "is_transportation_manager",
                // Contact.Discipline
                "discipline_id", // 12
                "discipline_games_id",
                "discipline_name",
                "is_special",
        });
        orderBy("last_name", true);
        orderBy("first_name", true);
        // Both game ids must equal gamesId, so only disciplines of the same game appear in the
        // rows.
        setSelection(QueryParams.and(
                QueryParams.ofLong("contact_games_id", gamesId),
                QueryParams.ofLong("contact_discipline_games_id", gamesId)));
    }

    public ContactQuery(long contactId, long gamesId) {
        this(gamesId);
        // Adds a contact_id condition to the base selection, so one contact comes back with its
        // disciplines.
        addParam(QueryParams.ofLong("contact_id", contactId));
    }

    /**
     * Only contacts of the named discipline; a null or empty name keeps them all.
     */
    public ContactQuery(String disciplineName, long gamesId) {
        this(gamesId);
        if (disciplineName != null && !disciplineName.isEmpty()) {
            // Filtering on discipline_name keeps only that discipline's rows, so each matched
            // contact lists just that discipline.
            addParam(QueryParams.equalTo("discipline_name", disciplineName));
        }
    }

    /**
     * Folds the joined rows into one Contact per contact_id and closes the cursor.
     */
    @Override
    public List<Contact> readList(Cursor cursor) {
        List<Contact> contacts = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Contact contact = null;
                // The id is read once per row and compared against the contacts built so far,
                // which keep their first-seen order.
                long contactId = cursor.getLong(0);
                for (Contact c : contacts) {
                    if (c.id == contactId) {
                        contact = c;
                        break;
                    }
                }
                if (contact == null) {
                    contact = readItem(cursor);
                    contacts.add(contact);
                }

                // Every row's discipline columns are read, with no null check.
                Discipline discipline = new Discipline();
                discipline.id = cursor.getLong(12);
                discipline.gamesId = cursor.getLong(13);
                discipline.name = cursor.getString(14);
                discipline.isSpecial = 1 == cursor.getInt(15);
                // The contains check uses Discipline.equals to skip a discipline already attached
                // to this contact.
                if (!contact.getContactDisciplines().contains(discipline)) {
                    contact.getContactDisciplines().add(discipline);
                }
            }
            // Closed here, so callers must not reuse the cursor.
            cursor.close();
        }
        return contacts;
    }

    @Override
    public Contact readItem(Cursor cursor) {
        // i walks the projection from 0 to 11; reordering the projection means reordering these
        // reads, e.g. index 9 must stay discipline_admin.
        int i = 0;
        Contact contact = new Contact();
        contact.id = cursor.getLong(i++);
        contact.gamesId = cursor.getLong(i++);
        contact.firstName = cursor.getString(i++);
        contact.lastName = cursor.getString(i++);
        contact.title = cursor.getString(i++);
        contact.phone = cursor.getString(i++);
        contact.phoneAlt = cursor.getString(i++);
        contact.email = cursor.getString(i++);
        contact.role = cursor.getString(i++);
        // Flags are stored as integers; only 1 reads as true.
        contact.disciplineAdmin = 1 == cursor.getInt(i++);
        contact.allDisciplines = 1 == cursor.getInt(i++);
        contact.isTransportationManager = 1 == cursor.getInt(i++);
        return contact;
    }
}

/*
 * Join record linking a contact to a discipline within one games id. It is written to
 * "contact_disciplines" as three id columns and has no id of its own.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

public class ContactDiscipline implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("contact_disciplines");
    
    public long contactId;
    public long disciplineId;
    public long gamesId;
    
    /**
     * The only constructor takes all three ids, so each instance starts with its link fully set.
     */
    public ContactDiscipline(long newContactId, long newDisciplineId, long newGamesId) {
        contactId = newContactId;
        disciplineId = newDisciplineId;
        gamesId = newGamesId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("contact_discipline_contact_id", contactId);
        cv.put("contact_discipline_discipline_id", disciplineId);
        cv.put("contact_discipline_games_id", gamesId);
        return cv;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

}

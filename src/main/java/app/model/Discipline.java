/*
 * Discipline record for one games id, written to "disciplines". Equality and hash depend only on
 * id, so collections of disciplines compare by id.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

public class Discipline implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("disciplines");
    
    public long id;
    public long gamesId;
    public String name;
    public boolean isSpecial;
    
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("discipline_id", id);
        cv.put("discipline_name", name);
        cv.put("discipline_games_id", gamesId);
        // isSpecial is stored as 1 or 0.
        cv.put("is_special", isSpecial ? 1 : 0);
        return cv;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;
        Discipline discipline = (Discipline)o;
        return this.id == discipline.id;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    @Override
    public int hashCode() {
        // The same XOR fold of the id's two halves used by the other models, which keeps it
        // consistent with equals.
        return (int)(this.id ^ (this.id >>> 32));
    }
    
    /**
     * Leaves every field at its default; UserDiscipline uses this to hold a placeholder.
     */
    public Discipline() {
        
    }

    /**
     * Sets only id and name, so gamesId stays 0 and isSpecial stays false.
     */
    public Discipline(long newId, String newName) {
        id = newId;
        name = newName;
    }
}

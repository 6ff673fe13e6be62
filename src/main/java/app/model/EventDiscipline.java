/*
 * Join record linking an event to a discipline within one games id, stored in "event_disciplines"
 * as three id columns with no id of its own.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

public class EventDiscipline implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("event_disciplines");
    
    public long eventId;
    public long disciplineId;
    public long gamesId;
    
    /**
     * The only constructor takes all three ids, so each link is built complete.
     */
    public EventDiscipline(long newEventId, long newDisciplineId, long newGamesId) {
        eventId = newEventId;
        disciplineId = newDisciplineId;
        gamesId = newGamesId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("event_discipline_event_id", eventId);
        cv.put("event_discipline_discipline_id", disciplineId);
        cv.put("event_discipline_games_id", gamesId);
        return cv;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

}

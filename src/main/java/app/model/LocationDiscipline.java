/*
 * Links one location to one discipline within one games, as a row of three ids. toContentValues
 * writes the ids under location_discipline_* column names, and getContentUri returns the shared
 * location_disciplines Uri, which is built once when the class loads.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import app.content.ContentItem;

public class LocationDiscipline implements ContentItem {

    public static final Uri contentUri = GamesContentProvider.buildContentUri("location_disciplines");
    public long locationId;
    public long disciplineId;
    public long gamesId;

    /**
     * Each id is stored exactly as given; nothing here checks that any of them is positive.
     */
    public LocationDiscipline(long locationId, long disciplineId, long gamesId) {
        this.locationId = locationId;
        this.disciplineId = disciplineId;
        this.gamesId = gamesId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("location_discipline_location_id", locationId);
        values.put("location_discipline_discipline_id", disciplineId);
        values.put("location_discipline_games_id", gamesId);
        return values;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}

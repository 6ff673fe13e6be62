/*
 * Links one resource to one discipline within one games as a row of three ids, written under
 * resource_discipline_* columns for the resource_disciplines Uri.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import app.content.ContentItem;

public class ResourceDiscipline implements ContentItem {

    public static final Uri contentUri = GamesContentProvider.buildContentUri("resource_disciplines");
    public long resourceId;
    public long disciplineId;
    public long gamesId;

    /**
     * The ids are stored as given; nothing here checks that they are positive or that the resource
     * and discipline exist.
     */
    public ResourceDiscipline(long resourceId, long disciplineId, long gamesId) {
        this.resourceId = resourceId;
        this.disciplineId = disciplineId;
        this.gamesId = gamesId;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("resource_discipline_resource_id", resourceId);
        values.put("resource_discipline_discipline_id", disciplineId);
        values.put("resource_discipline_games_id", gamesId);
        return values;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}

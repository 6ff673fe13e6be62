/*
 * Custom field definition belonging to one fieldset and one games id, written column by column to
 * "custom_fields"; seq is stored as a plain int next to name and prompt.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

public class CustomField implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("custom_fields");

    public long id;
    public long customFieldsetId;
    public long gamesId;
    public String name;
    public String prompt;
    public int seq;

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("custom_field_id", id);
        // Links to a CustomFieldset id; the fieldset's in-memory customFields list is filled
        // separately and isn't written here.
        cv.put("custom_field_custom_fieldset_id", customFieldsetId);
        cv.put("custom_field_games_id", gamesId);
        cv.put("custom_field_name", name);
        cv.put("custom_field_prompt", prompt);
        cv.put("custom_field_seq", seq);
        return cv;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}

/*
 * Stores the values one event has for one custom field. They go to "custom_field_values" as a
 * single JSON array string, and parseValues turns such a string back into a list, so the two
 * methods make the round trip for that column.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CustomFieldValue implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("custom_field_values");

    public long id;
    public long customFieldId;
    public long gamesId;
    public long eventId;
    public List values = new ArrayList();
    
    @SuppressWarnings("unchecked")
    private String toJsonArray(List content) {
        if (content != null) {
            return new JSONArray(content).toString();
        }
        return null;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("custom_field_value_id", id);
        cv.put("custom_field_value_custom_field_id", customFieldId);
        cv.put("custom_field_value_games_id", gamesId);
        cv.put("custom_field_value_event_id", eventId);
        cv.put("custom_field_value_values", toJsonArray(values));
        return cv;
    }
    
    @SuppressWarnings("unchecked")
    public List parseValues(String content) {
        List valueList = new ArrayList();
        if (content != null) {
            try {
                JSONArray array = new JSONArray(content);
                for (int i = 0; i < array.length(); i++) {
                    valueList.add(array.getString(i));
                }
            } catch (JSONException ex) {
                // ignore parse error
            }
        }
        return valueList;
    }
    
    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}

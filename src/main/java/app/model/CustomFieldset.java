/*
 * Named, ordered group of custom fields for one games id, written to "custom_fieldsets" with its
 * context stored as the enum constant's name; the customFields list stays in memory.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

import java.util.ArrayList;
import java.util.List;

public class CustomFieldset implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("custom_fieldsets");
    
    public static enum ContextCode {
        EVENT,
        UNKNOWN
    }
    
    public long id;
    public long gamesId;
    public String name;
    public ContextCode contextCode;
    public int seq;
    private List customFields = new ArrayList();

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("custom_fieldset_id", id);
        cv.put("custom_fieldset_games_id", gamesId);
        cv.put("custom_fieldset_name", name);
        // Stores the constant's name, e.g. "EVENT". contextCode has no default, so it must be set
        // before this call or name() throws NullPointerException.
        cv.put("custom_fieldset_context_code", contextCode.name());
        cv.put("custom_fieldset_seq", seq);
        return cv;
    }
    
    public List getCustomFields() {
        return customFields;
    }    

    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}

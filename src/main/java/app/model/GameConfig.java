/*
 * Key/value setting scoped to one games id and written to "games_config", with the games id stored
 * beside the key and value.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

public class GameConfig implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("games_config");
    
    public long id;
    public long gamesId;
    public String key;
    public String value;
    
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("games_config_id", id);
        cv.put("games_config_games_id", gamesId);
        // key and value are strings and may be put as null.
        cv.put("games_config_key", key);
        cv.put("games_config_value", value);
        return cv;
    }
    
    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}

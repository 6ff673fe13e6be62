/*
 * Key/value configuration record that turns itself into ContentValues for the "app_configs"
 * content URI, with each field going to one column prefixed "app_config_".
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

public class AppConfig implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("app_configs");
    
    public long id;
    public String key;
    public String value;
    
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // All three fields are written, id included; a null key or value is put as a null entry
        // rather than left out.
        cv.put("app_config_id", id);
        cv.put("app_config_key", key);
        cv.put("app_config_value", value);
        return cv;
    }
    
    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}

/*
 * Transport option with a name and a display order, written to "transportation_modes". It carries
 * no games id.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import app.content.ContentItem;
import com.soltevex.teamleader.provider.GamesContentProvider;

public class TransportationMode implements ContentItem {
    public static final Uri contentUri = GamesContentProvider.buildContentUri("transportation_modes");
    
    public long id;
    public String name;
    public int displayOrder;
    
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("transportation_mode_id", id);
        cv.put("transportation_mode_name", name);
        // displayOrder is stored as an int, and nothing here sorts by it.
        cv.put("transportation_mode_display_order", displayOrder);
        return cv;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }
}

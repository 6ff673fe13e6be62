/*
 * Defines what a model supplies to be stored as a content-store row.
 */
package app.content;

import android.content.ContentValues;
import android.net.Uri;

/**
 * A model stored as one row: its column values and the content URI of its table.
 */
public interface ContentItem {

    ContentValues toContentValues();

    Uri getContentUri();
}

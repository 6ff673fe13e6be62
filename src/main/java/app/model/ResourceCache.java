/*
 * Records where a resource's downloaded copy lives and when it was requested and cached, and
 * stores that for the resource_caches Uri. getRelativePath puts localFilePath under the Resources
 * folder, and getFile resolves that path through a FileStore.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import java.io.File;
import java.util.Date;

import app.content.ContentItem;
import app.files.FileStore;

public class ResourceCache implements ContentItem {

    public static final Uri contentUri = GamesContentProvider.buildContentUri("resource_caches");
    public long resourceId;
    public Date dateRequested = new Date(0);
    public Date dateCached = new Date(0);
    public String localFilePath;

    public ResourceCache() {
    }

    public static String getBaseFolder() {
        return "Resources";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("resource_cache_resource_id", resourceId);
        values.put("resource_cache_date_requested", dateRequested.getTime());
        values.put("resource_cache_date_cached", dateCached.getTime());
        values.put("resource_cache_local_file_path", localFilePath);
        return values;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    public String getRelativePath() {
        // For localFilePath "a/b.pdf" this gives "Resources/a/b.pdf" with Android's "/" separator.
        return getBaseFolder() + File.separator + localFilePath;
    }

    public File getFile(FileStore fileStore) {
        return new File(fileStore.getAbsolutePath(getRelativePath()));
    }

    public boolean isStale() {
        // Stale when a request is newer than the last cached copy; both dates default to the
        // epoch, so a new record is not stale.
        return dateRequested.after(dateCached);
    }
}

/*
 * Loads resources with their cache details from a raw SQL index query and merges the rows into one
 * Resource per resource_id, in the order each id first appears. There are no discipline columns
 * here, so the cache, games id and key indices follow this projection, not the one used by the
 * discipline query. The constructor fixes the sorting and the projection, and readList reads every
 * column by position.
 */
package app.network;

import android.database.Cursor;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import games.db.GamesDatabaseHelper;
import app.model.Resource;
import app.model.ResourceCache;
import app.data.LocalQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ResourceQuery extends LocalQuery<Resource> {

    /**
     * Built once from the resource caches index SQL; readList reads the columns that query
     * returns.
     */
    private static final Uri uri = GamesContentProvider.getRawQueryUri(GamesDatabaseHelper.IndexSchema.resourceCachesIndexSql);

    public ResourceQuery() {
        super(uri);

        // Display order first, then title; readList keeps first-seen order, so this sort sets the
        // order of the list.
        orderBy("resource_display_order", true);
        orderBy("resource_title", true);
        // readList reads resource fields at 0 to 14, cache fields at 15 to 17, and games id and
        // key at 18 and 19.
        setProjection(new String[]{
                // Resource
                "resource_id",
                "resource_parent_id",
                "resource_event_id",
                "resource_title",
                "resource_detail",
                "resource_content_url",
                "resource_source_url",
                "resource_image_url",
                "resource_page_count",
                "resource_display_order",
                "resource_type",
                "resource_updated",
                "resource_last_access",
                "resource_contents",
                "resource_is_featured",
                // Resource.ResourceCache
                "resource_cache_date_requested",
                "resource_cache_date_cached",
                "resource_cache_local_file_path",
                "resource_games_id",
                "resource_key",
        });
    }

    @Override
    public List<Resource> readList(Cursor cursor) {

        List<Resource> resources = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Resource resource = null;
                    long id = cursor.getLong(0);

                    // Does an item with this id exist in the list?
                    for (Resource r : resources) {
                        // Scans the resources built so far, so repeated rows for one id merge
                        // whether or not they are adjacent.
                        if (r.resourceId == id) {
                            resource = r;
                            break;
                        }
                    }

                    // Didn't find it? Create a new item
                    if (resource == null) {
                        resource = new Resource();
                        resource.resourceId = id;
                        resource.parentId = (cursor.getLong(1));
                        resource.eventId = cursor.getLong(2);
                        resource.title = cursor.getString(3);
                        resource.detail = cursor.getString(4);

                        resource.contentUrl = cursor.getString(5);
                        resource.sourceUrl = cursor.getString(6);
                        resource.imageUrl = cursor.getString(7);
                        resource.pageCount = (cursor.getInt(8));
                        resource.displayOrder = (cursor.getInt(9));

                        resource.type = cursor.getString(10);
                        // Date(long) reads these columns as milliseconds since the epoch.
                        resource.updated = (new Date(cursor.getLong(11)));
                        resource.lastAccess = (new Date(cursor.getLong(12)));
                        resource.contents = cursor.getString(13);
                        // Only a stored 1 counts as featured; any other integer gives false.
                        resource.featured = (1 == cursor.getInt(14));
                        // Games id and key come after the three cache columns, at 18 and 19.
                        resource.gamesId = cursor.getLong(18);
                        resource.key = cursor.getString(19);

                        resources.add(resource);
                    }

                    // Always add child objects

                    resource.cache = new ResourceCache();
                    // The cache object set just above is replaced on every row, so when one
                    // resource spans several rows, the last row's cache values are the ones kept.
                    resource.cache.resourceId = resource.resourceId;
                    resource.cache.dateRequested = (new Date(cursor.getLong(15)));
                    resource.cache.dateCached = (new Date(cursor.getLong(16)));
                    resource.cache.localFilePath = cursor.getString(17);

                } while (cursor.moveToNext());
            }

            // Closed here even when the cursor had no rows.
            cursor.close();
        }

        return resources;
    }

    @Override
    public Resource readItem(Cursor cursor) {
        // Returns an empty Resource without reading the cursor; this query maps its rows in
        // readList.
        return new Resource();
    }
}

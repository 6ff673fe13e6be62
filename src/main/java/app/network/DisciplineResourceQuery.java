/*
 * Loads resources along with their disciplines and cache details from a raw SQL index query, where
 * one resource can span several rows, one for each discipline. The constructor fixes the sort
 * order and the projection. readList merges the rows into one Resource per resource_id, in the
 * order each id first appears. Every cursor read is by position, so each index must match that
 * column's place in the projection array.
 */
package app.network;

import android.database.Cursor;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import games.db.GamesDatabaseHelper;
import app.model.Discipline;
import app.model.Resource;
import app.model.ResourceCache;
import app.data.LocalQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DisciplineResourceQuery extends LocalQuery<Resource> {

    /**
     * Built once for all instances from the index schema SQL, so the columns read below are the
     * ones that query returns.
     */
    private static final Uri uri = GamesContentProvider.getRawQueryUri(GamesDatabaseHelper.IndexSchema.resourcesIndexSql);

    public DisciplineResourceQuery() {
        super(uri);

        // Display order first, then title; readList keeps first-seen order, so this sort sets the
        // order of the returned list.
        orderBy("resource_display_order", true);
        orderBy("resource_title", true);
        // Positions matter: readList reads resource fields at 0 to 14, discipline id and name at
        // 15 and 16, cache fields at 17 to 19, and games id and key at 20 and 21, so inserting a
        // column shifts every later index.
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
                // Resource.Discipline
                "discipline_id",
                "discipline_name",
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
                        // Scans the resources built so far, so rows for the same id merge even
                        // when they are not adjacent.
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
                        // Only a stored 1 counts as featured; 0, 2 or any other integer gives
                        // false.
                        resource.featured = (1 == cursor.getInt(14));
                        // Games id and key come after the discipline and cache columns, at 20 and
                        // 21, not straight after column 14.
                        resource.gamesId = cursor.getLong(20);
                        resource.key = cursor.getString(21);

                        resources.add(resource);
                    }

                    // Always add child objects
                    Discipline discipline = new Discipline();
                    discipline.id = (cursor.getLong(15));
                    discipline.name = cursor.getString(16);

                    // Ids of 0 or below are skipped, so a resource with no discipline row gets no
                    // disciplines.
                    if (discipline.id > 0) {
                        resource.getDisciplines().add(discipline);
                    }

                    // Replaced on every row, so for a resource spanning three discipline rows the
                    // cache values from the third row are the ones kept.
                    resource.cache = new ResourceCache();
                    resource.cache.resourceId = resource.resourceId;
                    resource.cache.dateRequested = (new Date(cursor.getLong(17)));
                    resource.cache.dateCached = (new Date(cursor.getLong(18)));
                    resource.cache.localFilePath = cursor.getString(19);
                } while (cursor.moveToNext());
            }

            // Closed here even when the cursor had no rows, so callers must not read it
            // afterwards.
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

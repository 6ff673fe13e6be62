package app.network;

import android.database.Cursor;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import games.db.GamesDatabaseHelper;
import app.model.Discipline;
import app.model.Location;
import app.data.LocalQuery;
import data.QueryParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds Location objects from a raw SQL index query that joins locations with disciplines, one
 * row per location and discipline pair.
 */
public class LocationQuery extends LocalQuery<Location> {

    private static final Uri uri = GamesContentProvider.getRawQueryUri(GamesDatabaseHelper.IndexSchema.locationsIndexSql);

    public LocationQuery() {
        super(uri);

        // The index notes mark where each group starts and must stay in step with the fixed
        // indexes read in readList.
        setProjection(new String[]{
                // Location
                "location_id", // 0
                "location_category_id",
                "location_category_name",
                "location_color",
                "location_name",
                // Location.Address
                "address", // 5
                "latitude",
                "longitude",
                "location_notes",
                // Location.Discipline
                "discipline_id", // 9
                "discipline_name",
                "location_phone", // 11
        });

        orderBy("location_category_name", true);
        orderBy("location_name", true);
    }

    /**
     * Folds joined rows into one Location per location_id. A null cursor yields an empty list;
     * the cursor is closed here.
     */
    @Override
    public List<Location> readList(Cursor cursor) {

        List<Location> locations = new ArrayList<>();

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Location location = null;
                    // Rows are sorted by category and name, not id, so the whole list is searched
                    // rather than only the last entry.
                    long locationId = cursor.getLong(0);

                    // Does a location with this id exist in the list?
                    for (Location e : locations) {
                        if (e.locationId == locationId) {
                            location = e;
                            break;
                        }
                    }

                    // Didn't find it? Create a new location
                    if (location == null) {
                        // Location fields come only from the first row seen for that id.
                        location = new Location();
                        location.locationId = locationId;
                        location.categoryId = cursor.getLong(1);
                        location.categoryName = cursor.getString(2);
                        location.color = cursor.getString(3);
                        location.name = cursor.getString(4);

                        location.address = cursor.getString(5);
                        location.latitude = cursor.getDouble(6);
                        location.longitude = cursor.getDouble(7);
                        location.notes = cursor.getString(8);
                        location.phone = cursor.getString(11);

                        locations.add(location);
                    }

                    Discipline discipline = new Discipline();
                    discipline.id = cursor.getLong(9);
                    discipline.name = cursor.getString(10);

                    // Ids of 0 or below are skipped, so a location with no discipline row gets no
                    // disciplines.
                    if (discipline.id > 0) {
                        location.getDisciplines().add(discipline);
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return locations;
    }

    /**
     * Narrows the query to one location id; the result is still a list.
     */
    public LocationQuery(long locationId) {
        this();
        setSelection(QueryParams.equalTo("location_id", Long.toString(locationId)));
    }

    @Override
    public Location readItem(Cursor cursor) {
        return new Location();
    }
}

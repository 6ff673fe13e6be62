/*
 * Records a team's trip between a village and a destination for one games and discipline, with
 * departure times, transport, head count and notes. toContentValues flattens it for the
 * team_movements Uri, and needsExport and hasNoPeople read the stored times and counts.
 */
package app.model;

import android.content.ContentValues;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import java.util.Date;

import app.content.ContentItem;

// a team's movement from a village to a destination
public class TeamMovement implements ContentItem {

    public static final Uri contentUri = GamesContentProvider.buildContentUri("team_movements");

    public long id;
    public long gamesId;
    public long disciplineId;
    public String village;
    public String destination;
    /**
     * Not written by toContentValues.
     */
    public String disciplineName;
    public Date movementDate = new Date(0);
    public Date departVillageTime = new Date(0);
    public Date departDestinationTime = new Date(0);
    public String transportationMode;
    public int totalPeople;
    public String notes;
    /**
     * modifiedTime and exportedTime drive needsExport; both default to the epoch.
     */
    public Date modifiedTime = new Date(0);
    public Date exportedTime = new Date(0);

    public TeamMovement() {
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("team_movement_id", id);
        values.put("team_movement_games_id", gamesId);
        values.put("team_movement_discipline_id", disciplineId);
        values.put("movement_date", movementDate.getTime());
        values.put("village", village);
        values.put("destination", destination);
        values.put("time_depart_village", departVillageTime.getTime());
        values.put("time_depart_destination", departDestinationTime.getTime());
        values.put("total_number_people", totalPeople);
        values.put("transportation_mode", transportationMode);
        values.put("team_movement_notes", notes);
        values.put("time_modified", modifiedTime.getTime());
        values.put("time_exported", exportedTime.getTime());
        return values;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    // modified since it was last exported
    public boolean needsExport() {
        // Strictly after: a new movement, with both times at the epoch, does not need export, and
        // equal times count as exported.
        return modifiedTime.after(exportedTime);
    }

    // a stored movement that counts no people
    public boolean hasNoPeople() {
        // The id check leaves out unsaved movements: id 0 with totalPeople 0 gives false, while id
        // 5 with totalPeople 0 gives true.
        return id > 0 && totalPeople == 0;
    }
}

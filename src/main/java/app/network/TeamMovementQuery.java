/*
 * Reads team movements from a raw SQL index query that adds the discipline name to each movement
 * row, and maps each row to a TeamMovement by column position. Results are sorted by export time,
 * then by departure time from the village.
 */
package app.network;

import android.database.Cursor;

import com.soltevex.teamleader.provider.GamesContentProvider;

import games.db.GamesDatabaseHelper;
import app.model.TeamMovement;
import app.data.LocalQuery;

import java.util.Date;

public class TeamMovementQuery extends LocalQuery<TeamMovement> {

    public TeamMovementQuery() {
        // The URI comes from the team movements index SQL rather than a plain table, which is what
        // makes discipline_name available.
        super(GamesContentProvider.getRawQueryUri(GamesDatabaseHelper.IndexSchema.teamMovementsIndexSql));

        // readItem reads these thirteen columns at 0 to 12 in this order.
        setProjection(new String[]{
                // TeamMovement
                "team_movement_id",
                "team_movement_discipline_id",
                "movement_date",
                "village",
                "destination",
                "time_depart_village",
                "time_depart_destination",
                "total_number_people",
                "transportation_mode",
                "team_movement_notes",
                "time_modified",
                "time_exported",
                // TeamMovement.Discipline
                "discipline_name",
        });
        // Ascending export time comes first; departure time only orders movements that share an
        // export time.
        orderBy("time_exported", true);
        orderBy("time_depart_village", true);
    }

    @Override
    public TeamMovement readItem(Cursor cursor) {
        // Keep track of the cursor index for reading properties.
        int i = 0;

        TeamMovement teamMovement = new TeamMovement();
        // Each i++ moves to the next projected column, so the reads must keep the projection's
        // order.
        teamMovement.id = cursor.getLong(i++);
        teamMovement.disciplineId = cursor.getLong(i++);
        // Date(long) reads each time column as milliseconds since the epoch.
        teamMovement.movementDate = new Date(cursor.getLong(i++));
        teamMovement.village = cursor.getString(i++);
        teamMovement.destination = cursor.getString(i++);

        teamMovement.departVillageTime = new Date(cursor.getLong(i++));
        teamMovement.departDestinationTime = new Date(cursor.getLong(i++));
        // total_number_people is read as an int.
        teamMovement.totalPeople = cursor.getInt(i++);
        teamMovement.transportationMode = cursor.getString(i++);
        teamMovement.notes = cursor.getString(i++);

        teamMovement.modifiedTime = new Date(cursor.getLong(i++));
        teamMovement.exportedTime = new Date(cursor.getLong(i++));
        // The last projected column, discipline_name.
        teamMovement.disciplineName = cursor.getString(i++);

        return teamMovement;
    }
}

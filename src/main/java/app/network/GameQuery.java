/*
 * Reads every game row from the game table, sorted by name, and maps each row to a Game by column
 * position. Date columns become Date objects, and the current-game flag becomes a boolean.
 */
package app.network;

import android.database.Cursor;

import app.model.Game;
import app.data.LocalQuery;

import java.util.Date;

public class GameQuery extends LocalQuery<Game> {
    public GameQuery() {
        super(Game.contentUri);

        // This order fixes the indices in readItem, from games_id at 0 to games_is_current at 14.
        setProjection(new String[]{
                // Game
                "games_id",
                "games_name",
                "games_logo_url",
                "guest_registration_url",
                "guest_pass_granted_instructions",
                "guest_pass_intro",
                "games_start_date",
                "games_end_date",
                "time_zone_name",
                "time_zone_identifier",
                "time_zone_utc_offset_millis",
                "emergency_us_phone",
                "emergency_local_phone",
                "feedback_email",
                "games_is_current",
        });

        orderBy("games_name", true);
    }

    @Override
    public Game readItem(Cursor cursor) {
        // Keep track of the cursor index for reading properties.
        int i = 0;

        Game game = new Game();
        // The index starts at 0 and advances after each read, which keeps the reads aligned with
        // the projection; a new column needs a new read at the matching place.
        game.id = cursor.getLong(i++);
        game.name = cursor.getString(i++);
        game.logoUrl = cursor.getString(i++);
        game.guestRegistrationUrl = cursor.getString(i++);
        game.guestPassGrantedInstructions = cursor.getString(i++);
        game.guestPassIntro = cursor.getString(i++);
        // Date(long) reads the start and end columns as milliseconds since the epoch.
        game.startDate = new Date(cursor.getLong(i++));
        game.endDate = new Date(cursor.getLong(i++));
        game.timeZoneName = cursor.getString(i++);
        game.timeZoneIdentifier = cursor.getString(i++);
        // Read as an int, so the stored offset must fit in a 32-bit count of milliseconds.
        game.timeZoneUtcOffsetMillis = cursor.getInt(i++);

        game.emergencyUsPhone = cursor.getString(i++);
        game.emergencyLocalPhone = cursor.getString(i++);
        game.feedbackEmail = cursor.getString(i++);
        // Only a stored 1 marks the game as current; any other value gives false.
        game.isCurrent = 1 == cursor.getInt(i++);

        return game;
    }
}

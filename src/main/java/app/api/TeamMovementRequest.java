/*
 * Builds the JSON body of a team movement request from a TeamMovement. Ids, counts and text are
 * put in as they are, and the date and departure time are formatted to strings.
 */
package app.api;

import java.text.DateFormat;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.TeamMovement;
import app.nav.DateFormats;

public class TeamMovementRequest extends SimpleApiRequest {

    public TeamMovementRequest(TeamMovement teamMovement) {
        super("api/teamMovements");

        // load DateFormats for date and time
        DateFormat dateFormat = DateFormats.createDateFormat("MM/dd/yyyy");
        // The departure time is formatted in UTC with hours and minutes. The movement date uses
        // the plain date format from DateFormats.
        DateFormat timeDepartVillageFormat = DateFormats.createUtcDateFormat("MM/dd/yyyy HH:mm");

        try {
            JSONObject body = new JSONObject();
            body.put("disciplineId", teamMovement.disciplineId);
            // Formats as a two-digit month, a two-digit day and a four-digit year, separated by
            // slashes.
            body.put("dateMovement", dateFormat.format(teamMovement.movementDate));
            body.put("village", teamMovement.village);
            body.put("destination", teamMovement.destination);
            body.put("timeDepartVillage", timeDepartVillageFormat.format(teamMovement.departVillageTime));
            body.put("totalNumberPeople", teamMovement.totalPeople);
            body.put("transportationMode", teamMovement.transportationMode);
            body.put("notes", teamMovement.notes);
            setBody(body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Sends a PUT to api/teamMovements/{id} with the editable movement fields as a JSON body.
 */
package app.api;

import java.text.DateFormat;

import app.model.TeamMovement;
import app.nav.DateFormats;
import net.jalvovia.HttpRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class MovementUpdateRequest extends SimpleApiRequest {

	public MovementUpdateRequest(TeamMovement movement) {
		super("api/teamMovements/" + movement.id);
		setMethod(HttpRequest.HttpMethod.PUT);
		// Uses the same UTC pattern that TeamMovementParser uses for its time fields, so a
		// departure time read from the server is sent back in the same form.
		DateFormat format = DateFormats.createUtcDateFormat("MM/dd/yyyy HH:mm");
		try {
			setBody(new JSONObject()
					.put("movementId", movement.id)
					.put("village", movement.village)
					.put("destination", movement.destination)
					.put("timeDepartVillage", format.format(movement.departVillageTime))
					.put("totalNumberPeople", movement.totalPeople)
					.put("transportationMode", movement.transportationMode)
					.put("notes", movement.notes));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}

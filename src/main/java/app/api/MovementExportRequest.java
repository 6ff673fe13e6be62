/*
 * Builds a request to api/teamMovements/export with the given date in MM/dd/yyyy form as the date
 * query value.
 */
package app.api;

import java.util.Date;

import app.nav.DateFormats;

public class MovementExportRequest extends SimpleApiRequest {

	public MovementExportRequest(Date date) {
		super("api/teamMovements/export?date=" + DateFormats.createDateFormat("MM/dd/yyyy").format(date));
	}

}

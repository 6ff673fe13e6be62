/*
 * Carries a date through an Action as its epoch millisecond timestamp in one extra string.
 */
package app.action;

import java.util.Date;

import app.events.Action;

public class ExportTeamMovementsAction {

    private Date date;

    public ExportTeamMovementsAction(Date date) {
        this.date = date;
    }

    public ExportTeamMovementsAction(Action action) {

        String[] extras = action.getExtras();
        // Reverses toAction: a written "1000" becomes a Date 1000 ms after the epoch.
        this.date = new Date(Long.valueOf(extras[0]));
    }

    public Date getDate() {
        return date;
    }

    public Action toAction(){

        // date must be non-null here, or getTime throws NullPointerException.
        return new Action(
                "com.soltevex.teamleader.ACTION_EXPORT_TEAM_MOVEMENTS",
                Long.toString(date.getTime()));
    }
}

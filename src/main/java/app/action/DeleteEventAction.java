/*
 * Reads an event id from an Action's first extra and writes it back as the only extra; no
 * constructor takes a bare id.
 */
package app.action;

import app.events.Action;

public class DeleteEventAction {

    private long eventId;

    public DeleteEventAction(Action action) {

        String[] extras = action.getExtras();
        this.eventId = Long.valueOf(extras[0]);
    }

    public long getEventId() {
        return eventId;
    }

    public Action toAction(){

        return new Action(
                "com.soltevex.teamleader.ACTION_DELETE_EVENT",
                Long.toString(eventId));
    }
}

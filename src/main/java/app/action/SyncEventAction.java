/*
 * Converts an event id to and from an Action that carries the id as its single decimal extra.
 */
package app.action;

import app.events.Action;

public class SyncEventAction {

    private long eventId;

    public SyncEventAction(long eventId) {
        this.eventId = eventId;
    }

    public SyncEventAction(Action action) {

        String[] extras = action.getExtras();
        // Text that is not numeric or is outside the long range makes Long.valueOf throw
        // NumberFormatException.
        this.eventId = Long.valueOf(extras[0]);
    }

    public long getEventId() {
        return eventId;
    }

    public Action toAction(){

        String[] extras = new String[1];
        extras[0] = Long.toString(eventId);

        return new Action(
                "com.soltevex.teamleader.ACTION_SYNC_EVENT",
                extras);
    }
}

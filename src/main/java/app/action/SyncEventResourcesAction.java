/*
 * Wraps an event id in an Action as one decimal extra and reads it back from index 0.
 */
package app.action;

import app.events.Action;

public class SyncEventResourcesAction {

    private long eventId;

    public SyncEventResourcesAction(long eventId) {
        this.eventId = eventId;
    }

    public SyncEventResourcesAction(Action action) {

        String[] extras = action.getExtras();
        // An Action with no extras throws ArrayIndexOutOfBoundsException here.
        this.eventId = Long.valueOf(extras[0]);
    }

    public long getEventId() {
        return eventId;
    }

    public Action toAction(){

        return new Action(
                "com.soltevex.teamleader.ACTION_SYNC_EVENT_RESOURCES",
                Long.toString(eventId));
    }
}

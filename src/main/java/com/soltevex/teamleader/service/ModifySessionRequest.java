package com.soltevex.teamleader.service;

import app.events.Action;

public class ModifySessionRequest {

    private final long sessionId;
    private final long eventId;

    public ModifySessionRequest(long sessionId, long eventId) {
        this.sessionId = sessionId;
        this.eventId = eventId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public long getEventId() {
        return eventId;
    }

    /**
     * Creates a new Action.
     *
     * @return The action carrying the session and event IDs.
     */
    public Action toModifySessionEvent() {
        return new Action("com.soltevex.teamleader.ACTION_MODIFY_SESSION", Long.toString(sessionId), Long.toString(eventId));
    }

    /**
     * Creates a new instance of {@link ModifySessionRequest}.
     *
     * @param action The action to extract the values from.
     */
    ModifySessionRequest(Action action) {
        // Reads extras in the order toModifySessionEvent() writes them: session ID, then event ID.
        // Fewer than two extras throws ArrayIndexOutOfBoundsException, and non-numeric text throws
        // NumberFormatException.
        String[] extras = action.getExtras();
        sessionId = Long.parseLong(extras[0]);
        eventId = Long.parseLong(extras[1]);
    }
}

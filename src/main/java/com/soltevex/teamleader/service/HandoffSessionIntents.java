package com.soltevex.teamleader.service;

import app.events.Action;

public class HandoffSessionIntents {

    public HandoffSessionIntents() {
    }

    /**
     * Creates a new action.
     *
     * @return The action for creating a handoff session.
     */
    public Action createSession() {
        // Carries no extras. createSessionWithExtra() adds the token as the single extra.
        return new Action("com.soltevex.teamleader.CREATE_HANDOFF_SESSION");
    }

    /**
     * Creates a new action.
     *
     * @param token The handoff token.
     * @return The action for creating a handoff session, carrying the token.
     */
    public Action createSessionWithExtra(String token) {
        return new Action("com.soltevex.teamleader.CREATE_HANDOFF_SESSION", token);
    }

    /**
     * Keeps no state, and nothing is read from the action.
     */
    HandoffSessionIntents(Action action) {
    }
}

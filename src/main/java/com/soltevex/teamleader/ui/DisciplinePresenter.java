/*
 * Loads the team movements of one date and hands them to a DisciplineView, filtering to one
 * discipline when its id is positive. register subscribes to submit and sync broadcasts and runs
 * the first load, and unregister detaches the presenter from the SessionController. Requests to
 * add, edit, delete and open become MovementDestination screens shown through the
 * SessionController. submitMovement sends a movement with zero people for the date and discipline
 * to the games service.
 */
package com.soltevex.teamleader.ui;

import app.action.SubmitTeamMovementAction;
import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;
import app.core.SessionController;
import app.model.TeamMovement;
import app.network.TeamMovementQuery;
import app.data.LocalQuery;
import data.QueryParams;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class DisciplinePresenter implements BroadcastHub.BroadcastListener {

    interface DisciplineView {
        void showMovements(List movements);

        void showOptions(TeamMovement movement);
    }

    private final SessionController dispatcher;
    private final DisciplineView view;
    private final long disciplineId;
    private final Date date;

    /**
     * A sync broadcast reloads the list. A submit broadcast does not reload directly; it asks the
     * games service for a sync, and the list reloads when a sync broadcast arrives.
     */
    private final ActionListener receiver = new ActionListener() {
        @Override
        public void onAction(Action action) {
            switch (action.getName()) {
                case "com.soltevex.teamleader.ACTION_SYNC_TEAM_MOVEMENTS":
                    loadMovements();
                    break;

                case "com.soltevex.teamleader.ACTION_SUBMIT_TEAM_MOVEMENT":
                    dispatcher.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_TEAM_MOVEMENTS"));
                    break;
            }
        }
    };

    DisciplinePresenter(long disciplineId, Date date, DisciplineView view,
                        SessionController controller) {
        this.disciplineId = disciplineId;
        this.date = date;
        this.view = view;
        this.dispatcher = controller;
    }

    /**
     * Ids of 0 or below mean no discipline filter is applied.
     */
    private boolean hasDiscipline() {
        return this.disciplineId > 0;
    }

    private void loadMovements() {
        LocalQuery request = new TeamMovementQuery();
        // Dates match by exact epoch milliseconds. With discipline 7 the query is the date AND
        // discipline 7; with 0, only the date applies.
        QueryParams params = QueryParams.of("movement_date", Long.toString(this.date.getTime()));
        if (hasDiscipline()) {
            params = QueryParams.and(params,
                    QueryParams.of("team_movement_discipline_id", Long.toString(this.disciplineId)));
        }

        request.setParams(params);
        // Results go straight to the view's showMovements.
        request.execute(this.dispatcher.getDatabase(), view::showMovements);
    }

    @Override
    public ActionListener getReceiver() {
        return receiver;
    }

    DateFormat getDateFormat() {
        return this.dispatcher.getTimeFormat();
    }

    void addMovement() {
        // Id 0 marks a new movement for this date and discipline.
        ScreenDestination.MovementDestination destination =
                new ScreenDestination.MovementDestination(0L, this.date, this.disciplineId);
        this.dispatcher.showScreen(destination, true);
    }

    public void editMovement(TeamMovement movement) {
        ScreenDestination.MovementDestination destination =
                new ScreenDestination.MovementDestination(movement.id, this.date, this.disciplineId);
        // Edit differs from add and open by setting shouldContinue on the destination.
        this.dispatcher.showScreen(destination.withShouldContinue(true), true);
    }

    public void submitMovement() {
        TeamMovement movement = new TeamMovement();
        movement.movementDate = this.date;
        movement.disciplineId = this.disciplineId;
        // The movement carries only the date, the discipline and a total of 0 people.
        movement.totalPeople = 0;

        SubmitTeamMovementAction action = new SubmitTeamMovementAction(movement);
        this.dispatcher.sendToGamesService(action.toAction());
    }

    public void deleteMovement(TeamMovement movement) {
        ScreenDestination.MovementDestination destination =
                new ScreenDestination.MovementDestination(movement.id, this.date, this.disciplineId);
        // Delete opens the movement screen with shouldReturn set; this class removes nothing
        // itself.
        this.dispatcher.showScreen(destination.withShouldReturn(true), true);
    }

    public void requestOptions(TeamMovement movement) {
        view.showOptions(movement);
    }

    void openMovement(TeamMovement movement) {
        // Uses the movement's own date rather than this page's date.
        ScreenDestination.MovementDestination destination =
                new ScreenDestination.MovementDestination(movement.id, movement.movementDate, this.disciplineId);
        this.dispatcher.showScreen(destination, true);
    }

    public void unregister() {
        this.dispatcher.unregisterReceiver(this);
    }

    public void register() {
        // Subscribes to the two broadcasts the receiver handles, then loads once.
        this.dispatcher.addReceiver("com.soltevex.teamleader.ACTION_SUBMIT_TEAM_MOVEMENT", this);
        this.dispatcher.addReceiver("com.soltevex.teamleader.ACTION_SYNC_TEAM_MOVEMENTS", this);
        loadMovements();
    }
}

/*
 * Flattens a TeamMovement into ten string extras and rebuilds it from them in the same order. The
 * order is: id, movement date, discipline id, village, destination, the two departure times, head
 * count, transport mode and notes. Dates travel as epoch milliseconds and numbers as decimal text,
 * so the Action constructor throws NumberFormatException when a numeric slot holds other text.
 */
package app.action;

import java.util.Date;

import app.model.TeamMovement;

import app.events.Action;

public class SubmitTeamMovementAction {

    private TeamMovement movement;

    public SubmitTeamMovementAction(TeamMovement movement) {
        this.movement = movement;
    }

    public SubmitTeamMovementAction(Action action) {

        String[] extras = action.getExtras();
        this.movement = new TeamMovement();

        // These indices must mirror toAction; moving one shifts every field after it.
        this.movement.id = Long.valueOf(extras[0]);
        this.movement.movementDate = new Date(Long.valueOf(extras[1]));
        this.movement.disciplineId = Long.valueOf(extras[2]);
        this.movement.village = extras[3];
        this.movement.destination = extras[4];
        this.movement.departVillageTime = new Date(Long.valueOf(extras[5]));
        this.movement.departDestinationTime = new Date(Long.valueOf(extras[6]));
        this.movement.totalPeople = Integer.valueOf(extras[7]);
        this.movement.transportationMode = extras[8];
        this.movement.notes = extras[9];
    }

    public TeamMovement getMovement() {
        return movement;
    }

    public Action toAction(){

        String[] extras = new String[10];
        extras[0] = Long.toString(movement.id);
        // Each Date field must be non-null, or getTime throws NullPointerException.
        extras[1] = Long.toString(movement.movementDate.getTime());
        extras[2] = Long.toString(movement.disciplineId);
        extras[3] = movement.village;
        extras[4] = movement.destination;
        extras[5] = Long.toString(movement.departVillageTime.getTime());
        extras[6] = Long.toString(movement.departDestinationTime.getTime());
        // For example, a totalPeople of 12 is written "12" and read back with Integer.valueOf.
        extras[7] = Integer.toString(movement.totalPeople);
        extras[8] = movement.transportationMode;
        extras[9] = movement.notes;

        return new Action(
                "com.soltevex.teamleader.ACTION_SUBMIT_TEAM_MOVEMENT",
                extras);
    }
}

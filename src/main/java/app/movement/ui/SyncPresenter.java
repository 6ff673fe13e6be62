/*
 * Edits a team movement (discipline, village, destination, transportation mode, people count and
 * depart time) and submits it. syncAll first registers for four action names, then asks the
 * service to resync transportation modes, locations and contacts, while showing the data already
 * stored locally. Each sync reply rereads the matching list from the database; the contacts reply
 * reloads disciplines. An existing movement is read by id, while a new one takes its depart times
 * from movementDate. Every setter changes the shared movement and reruns validateMovement, which
 * turns submit on or off; submitMovement sends the movement, and onMovementSubmitted handles the
 * reply.
 */
package app.movement.ui;

import android.text.TextUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.action.ActionStatus;
import app.action.SubmitTeamMovementAction;
import app.core.SessionController;
import app.model.Discipline;
import app.model.TeamMovement;
import app.network.DisciplineQuery;
import app.network.LocationQuery;
import app.network.TeamMovementQuery;
import app.network.TransportationModeQuery;
import util.ValueParser;
import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;
import app.data.LocalQuery;
import data.QueryParams;

public class SyncPresenter implements BroadcastHub.BroadcastListener {
    private final long disciplineId;
    private final SessionController client;
    private final SyncView view;
    private boolean shouldContinue;
    private boolean shouldReturn;
    /**
     * The one object that all setters write to and submitMovement sends; setMovement replaces it
     * after a load.
     */
    private TeamMovement movement;
    /**
     * The last text typed for each manual entry, restored when the manual option is picked again.
     */
    private String manualTransportationMode;
    private String manualDestination;
    private String manualVillage;
    private final ActionListener syncReceiver = new ActionListener() {
        @Override
        public void onAction(Action action) {
            // Sync replies only trigger a fresh read of the local database; the action's own data
            // is not used. Unknown names are ignored.
            switch (action.getName()) {
                case "com.soltevex.teamleader.ACTION_SYNC_TRANSPORTATION_MODES":
                    syncTransportationModes();
                    break;
                case "com.soltevex.teamleader.ACTION_SYNC_LOCATIONS":
                    syncLocations();
                    break;
                case "com.soltevex.teamleader.ACTION_SYNC_CONTACTS":
                    loadDisciplines();
                    break;
                case "com.soltevex.teamleader.ACTION_SUBMIT_TEAM_MOVEMENT": {
                    onMovementSubmitted(new ActionStatus(action));
                    break;
                }
            }
        }
    };

    /**
     * A movementId of 0 or less means a new movement. shouldContinue and shouldReturn decide how a
     * loaded movement is copied; see onMovementLoaded.
     */
    SyncPresenter(long movementId, Date movementDate, long disciplineId, boolean shouldContinue, boolean shouldReturn, SyncView view, SessionController client) {
        // Only the id and date are seeded; everything else comes from a load or from the setters.
        this.movement = new TeamMovement();
        this.movement.id = movementId;
        this.movement.movementDate = movementDate;
        this.disciplineId = disciplineId;
        this.shouldContinue = shouldContinue;
        this.shouldReturn = shouldReturn;
        this.view = view;
        this.client = client;
    }

    /**
     * An id of zero or below means no discipline is chosen. That changes how disciplines load and
     * whether movements resync after a submit.
     */
    private boolean hasDisciplineId() {
        return disciplineId > 0;
    }
    private void registerSyncActions() {
        // These four names are the three requested in requestBaseSync plus the submit reply.
        client.addReceiver("com.soltevex.teamleader.ACTION_SYNC_TRANSPORTATION_MODES", this);
        client.addReceiver("com.soltevex.teamleader.ACTION_SYNC_LOCATIONS", this);
        client.addReceiver("com.soltevex.teamleader.ACTION_SYNC_CONTACTS", this);
        client.addReceiver("com.soltevex.teamleader.ACTION_SUBMIT_TEAM_MOVEMENT", this);
    }

    private void showTimePicker(Date date) {
        // Hour and minute are read in the client's time zone, not the device default, so the
        // picker matches setTime. The final true asks for a 24-hour picker.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(client.getTimeZone());
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        view.showTimePicker(hour, minute, true);
    }

    private void requestBaseSync() {
        client.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_TRANSPORTATION_MODES"));
        client.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_LOCATIONS"));
        client.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_CONTACTS"));
    }

    /**
     * Later setters modify the new object, not the old one.
     */
    private void setMovement(TeamMovement movement) {
        this.movement = movement;
        view.showMovement(movement);
    }

    /**
     * Notes, discipline and time are not checked. Example: village "A", destination "B", mode
     * "bus" and 0 people keeps submit off; 3 people turns it on.
     */
    private void validateMovement() {
        boolean villageCompleted = !TextUtils.isEmpty(movement.village);
        boolean destinationCompleted = !TextUtils.isEmpty(movement.destination);
        boolean transportationModeCompleted = !TextUtils.isEmpty(movement.transportationMode);
        boolean peopleCompleted = movement.totalPeople > 0;
        boolean valid = villageCompleted && destinationCompleted && transportationModeCompleted && peopleCompleted;
        view.setSubmitEnabled(valid);
    }

    // New movement based on a loaded one; its destination becomes the village
    private TeamMovement copyMovement(TeamMovement movement) {
        // id, destination, departDestinationTime and notes are not copied. For example, a loaded
        // movement from A to B gives village B and an empty destination.
        TeamMovement mv = new TeamMovement();
        mv.movementDate = movement.movementDate;
        mv.disciplineId = movement.disciplineId;
        mv.disciplineName = movement.disciplineName;
        mv.village = movement.destination;
        mv.departVillageTime = movement.departVillageTime;
        mv.totalPeople = movement.totalPeople;
        mv.transportationMode = movement.transportationMode;
        return mv;
    }

    /**
     * Builds the return trip: a movement from A to B becomes one from B to A.
     */
    private TeamMovement copyMovementSwapped(TeamMovement mv1) {
        TeamMovement mv2 = copyMovement(mv1);
        mv2.destination = mv1.village;
        return mv2;
    }

    /**
     * Only the first row is used; an empty result leaves the seeded movement as it was. shouldReturn
     * wins over shouldContinue. Each flag is cleared after one use, so a later reload shows the
     * record as stored.
     */
    private void onMovementLoaded(List list) {
        if (list.isEmpty()) {
            return;
        }
        TeamMovement remote = (TeamMovement) list.get(0);
        if (shouldReturn) {
            setMovement(copyMovementSwapped(remote));
            shouldReturn = false;
        } else if (shouldContinue) {
            setMovement(copyMovement(remote));
            shouldContinue = false;
        } else {
            setMovement(remote);
        }
    }

    /**
     * With a discipline, that discipline comes from the database. Without one, the view gets the
     * non-special disciplines from settings.
     */
    private void loadDisciplines() {
        if (hasDisciplineId()) {
            LocalQuery req = new DisciplineQuery();
            // The query result goes straight to showDisciplines.
            req.setParams(QueryParams.of("discipline_id", Long.toString(disciplineId)));
            req.execute(client.getDatabase(), view::showDisciplines);
        } else {
            List<Discipline> allDisciplines = client.getSettings().getDisciplines();
            List<Discipline> disciplines = new ArrayList<>();

            for (Discipline discipline : allDisciplines) {
                if (!discipline.isSpecial) {
                    disciplines.add(discipline);
                }
            }

            view.showDisciplines(disciplines);
        }
    }

    private void syncLocations() {
        LocalQuery req = new LocationQuery();
        // Only locations for the current game are loaded.
        req.setParams(QueryParams.of("location_games_id", Long.toString(client.getGame().id)));
        req.execute(client.getDatabase(), view::showLocations);
    }

    private void loadTeamMovement() {
        LocalQuery req = new TeamMovementQuery();
        // syncAll calls this only when movement.id is above zero.
        req.setParams(QueryParams.of("team_movement_id", Long.toString(movement.id)));
        req.execute(client.getDatabase(), this::onMovementLoaded);
    }

    private void syncTransportationModes() {
        // No parameters are set, so all stored modes are loaded.
        new TransportationModeQuery().execute(client.getDatabase(), view::showTransportationModes);
    }

    private void onMovementSubmitted(ActionStatus movementSubmitted) {
        // Submit is turned back on and progress hidden for every reply, so the user can retry
        // after a failure.
        view.setSubmitEnabled(true);
        view.hideProgress();
        if (movementSubmitted.isActionSuccess()) {
            view.showSubmitSuccess();
            client.navigateBack();
            // After a successful submit, team movements are resynced only when a discipline is
            // set.
            if (hasDisciplineId()) {
                client.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_TEAM_MOVEMENTS"));
            }
        } else if (!movementSubmitted.isNetworkSuccess()) {
            view.showSubmitFailed();
        } else {
            view.showSubmitError();
        }
    }

    /**
     * The people count is stored in totalPeople; a value not above zero keeps submit disabled.
     */
    void setTotalPeople(String totalPeople) {
        movement.totalPeople = ValueParser.parseInt(totalPeople);
        validateMovement();
    }

    /**
     * null clears the choice and hides the destination text. Picking the manual entry restores
     * manualTransportationMode, which setManualTransportationMode recorded.
     */
    void setTransportationMode(String transportationMode, String manualEntry) {
        if (transportationMode == null) {
            movement.transportationMode = null;
            view.setDestinationTextShown(false);
        } else {
            // manualEntry is the label of the manual option. If it is picked before any text was
            // typed, the mode becomes null and submit stays off.
            boolean isManualEntry = transportationMode.equals(manualEntry);
            view.setTransportationModeTextShown(isManualEntry);
            movement.transportationMode = isManualEntry ? manualTransportationMode : transportationMode;
        }
        validateMovement();
    }

    public void syncAll() {
        // The receivers are registered before the sync requests go out, so no reply arrives before
        // anything is listening.
        registerSyncActions();
        requestBaseSync();

        loadDisciplines();
        syncLocations();
        syncTransportationModes();

        if (movement.id > 0) {
            loadTeamMovement();
        } else {
            // For a new movement, both depart times equal movementDate until setTime changes
            // departVillageTime.
            movement.departDestinationTime = movement.departVillageTime = movement.movementDate;
            view.showMovement(movement);
        }
    }

    /**
     * Progress is shown and submit stays disabled until onMovementSubmitted handles the reply.
     */
    void submitMovement() {
        client.sendToGamesService(new SubmitTeamMovementAction(movement).toAction());
        view.showProgress();
        view.setSubmitEnabled(false);
    }

    @Override
    public ActionListener getReceiver() {
        return syncReceiver;
    }

    DateFormat timeFormat() {
        // The client's format, used to show depart times.
        return client.getTimeFormat();
    }

    /**
     * null clears destination. Picking the manual entry restores manualDestination, which
     * setManualDestination recorded.
     */
    void setDestination(String destination, String manualEntry) {
        if (destination == null) {
            movement.destination = null;
            view.setDestinationTextShown(false);
        } else {
            boolean isManualEntry = destination.equals(manualEntry);
            view.setDestinationTextShown(isManualEntry);
            movement.destination = isManualEntry ? manualDestination : destination;
        }
        validateMovement();
    }

    public void stopListening() {
        // Call this when the view goes away, so that later replies no longer reach it.
        client.unregisterReceiver(this);
    }

    void setDiscipline(Discipline discipline) {
        // Only the id is stored: disciplineName is left as it is, and validation does not rerun.
        movement.disciplineId = discipline.id;
    }

    void setCompleted(boolean completed) {
        // Marking the movement completed sets totalPeople to 0 and turns submit on directly,
        // without validateMovement. Unmarking turns submit off until a later setter validates
        // again.
        if (completed) {
            movement.totalPeople = 0;
        }
        view.setSubmitEnabled(completed);
    }

    void setNote(String note) {
        // Notes are optional and are not validated.
        movement.notes = note;
    }

    /**
     * null clears village. Picking the manual entry restores manualVillage, which setManualVillage
     * recorded.
     */
    void setVillage(String village, String manualEntry) {
        if (village == null) {
            movement.village = null;
            view.setVillageTextShown(false);
        } else {
            boolean isManualEntry = village.equals(manualEntry);
            view.setVillageTextShown(isManualEntry);
            movement.village = isManualEntry ? manualVillage : village;
        }
        validateMovement();
    }


    /**
     * Sets both the baseline that setDestination restores and the current destination.
     */
    void setManualDestination(String destination) {
        manualDestination = destination;
        movement.destination = destination;
        validateMovement();
    }

    /**
     * Same pattern as setManualDestination, for the village.
     */
    void setManualVillage(String village) {
        manualVillage = village;
        movement.village = village;
        validateMovement();
    }

    /**
     * Same pattern as setManualDestination, for the transportation mode.
     */
    void setManualTransportationMode(String transportationMode) {
        manualTransportationMode = transportationMode;
        movement.transportationMode = transportationMode;
        validateMovement();
    }

    void pickTime() {
        // The picker opens at the current departVillageTime, which for a new movement is
        // movementDate.
        showTimePicker(movement.departVillageTime);
    }

    void setTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(client.getTimeZone());
        // Keeps the day, seconds and milliseconds of movementDate and replaces only the hour and
        // minute, in the client's time zone. Example: 09:15:20 with 18:05 picked gives 18:05:20 on
        // that day. departDestinationTime is not changed.
        calendar.setTime(movement.movementDate);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        movement.departVillageTime = calendar.getTime();
        view.showMovement(movement);
        validateMovement();
    }

    /**
     * The lists are raw Lists filled straight from query results.
     */
    public interface SyncView {
        void showDisciplines(List disciplines);

        void showLocations(List locations);

        void showTransportationModes(List transportModes);

        void hideProgress();

        void showSubmitSuccess();

        void showSubmitFailed();

        void showSubmitError();

        void setDestinationTextShown(boolean shown);

        void setVillageTextShown(boolean shown);

        void setTransportationModeTextShown(boolean shown);

        void setSubmitEnabled(boolean enabled);

        void showTimePicker(int hour, int minute, boolean is24Hour);

        void showMovement(TeamMovement movement);

        void showProgress();
    }
}

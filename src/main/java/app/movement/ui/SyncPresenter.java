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
import app.network.ContactsRequest;
import app.network.LocationQuery;
import app.network.TeamMovementQuery;
import app.network.TransportationModeQuery;
import util.ValueParser;
import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;
import app.data.ApiRequest;
import data.QueryParams;

/**
 * Presenter for the team movement form. It loads or seeds one movement, keeps the view's pickers
 * filled and turns submit results into view messages. Broadcasts reach it through syncReceiver.
 */
public class SyncPresenter implements BroadcastHub.BroadcastListener {
    private final long disciplineId;
    private final SessionController client;
    private final SyncView view;
    private boolean startPending;
    private boolean endPending;
    private TeamMovement movement;
    private String originalDriver;
    private String originalTransport;
    private String originalLocation;
    /**
     * Dispatches on the action name and ignores names not listed. A sync action re-reads the
     * matching list from the local database.
     */
    private final ActionListener syncReceiver = new ActionListener() {
        @Override
        public void onAction(Action action) {
            String cmd = action.getName();
            switch (cmd) {
                case "com.soltevex.teamleader.ACTION_SYNC_TRANSPORTATION_MODES":
                    syncTransportationModes();
                    break;
                case "com.soltevex.teamleader.ACTION_SYNC_LOCATIONS":
                    syncLocations();
                    break;
                case "com.soltevex.teamleader.ACTION_SYNC_CONTACTS":
                    syncContacts();
                    break;
                case "com.soltevex.teamleader.ACTION_SUBMIT_TEAM_MOVEMENT": {
                    onMovementSubmitted(new ActionStatus(action));
                    break;
                }
            }
        }
    };

    /**
     * A movementId of 0 or less means a new movement. startPending and endPending decide how a
     * loaded movement is copied; see onMovementLoaded.
     */
    SyncPresenter(long movementId, Date movementDate, long disciplineId, boolean startPending, boolean endPending, SyncView view, SessionController client) {
        this.movement = new TeamMovement();
        this.movement.id = movementId;
        this.movement.movementDate = movementDate;
        this.disciplineId = disciplineId;
        this.startPending = startPending;
        this.endPending = endPending;
        this.view = view;
        this.client = client;
    }

    /**
     * An id of zero or below means no discipline is chosen. That changes how contacts load and
     * whether movements resync after a submit.
     */
    private boolean hasDisciplineId() {
        return disciplineId > 0;
    }
    /**
     * syncAll calls this before requestBaseSync, so the actions those syncs send back are heard.
     */
    private void registerSyncActions() {
        client.addReceiver("com.soltevex.teamleader.ACTION_SYNC_TRANSPORTATION_MODES", this);
        client.addReceiver("com.soltevex.teamleader.ACTION_SYNC_LOCATIONS", this);
        client.addReceiver("com.soltevex.teamleader.ACTION_SYNC_CONTACTS", this);
        client.addReceiver("com.soltevex.teamleader.ACTION_SUBMIT_TEAM_MOVEMENT", this);
    }

    /**
     * Reads the time in the client's time zone, not the device's, so the shown hour and minute
     * match what setTime stores.
     */
    private void showTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(client.getTimeZone());
        calendar.setTime(date);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        view.showTime(hour, minute, true);
    }

    /**
     * Asks the games service to refresh the three lookup lists. Their completion actions arrive in
     * syncReceiver, which queries the database again.
     */
    private void requestBaseSync() {
        client.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_TRANSPORTATION_MODES"));
        client.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_LOCATIONS"));
        client.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_CONTACTS"));
    }

    /**
     * Replaces the working movement; every setter after this edits this instance.
     */
    private void setMovement(TeamMovement movement) {
        this.movement = movement;
        view.showMovement(movement);
    }

    /**
     * Submit is enabled only when village, destination and transportationMode are non-empty and
     * totalPeople is above zero.
     */
    private void validateMovement() {
        boolean transportationModeCompleted = !TextUtils.isEmpty(movement.village);
        boolean odometerCompleted = !TextUtils.isEmpty(movement.destination);
        boolean driverCompleted = !TextUtils.isEmpty(movement.transportationMode);
        boolean locationCompleted = movement.totalPeople > 0;
        boolean valid = transportationModeCompleted && odometerCompleted && driverCompleted && locationCompleted;
        view.setSubmitEnabled(valid);
    }

    // New movement based on a loaded one; its destination becomes the village
    private TeamMovement copyMovement(TeamMovement movement) {
        // id, destination, departDestinationTime and notes are not carried over.
        TeamMovement mv = new TeamMovement();
        mv.movementDate = movement.movementDate;
        mv.disciplineId = movement.disciplineId;
        mv.remarks = movement.remarks;
        mv.village = movement.destination;
        mv.departVillageTime = movement.departVillageTime;
        mv.totalPeople = movement.totalPeople;
        mv.transportationMode = movement.transportationMode;
        return mv;
    }

    /**
     * Reverse leg: village and destination trade places, so a loaded trip A→B becomes B→A.
     */
    private TeamMovement copyMovementSwapped(TeamMovement mv1) {
        TeamMovement mv2 = copyMovement(mv1);
        mv2.destination = mv1.village;
        return mv2;
    }

    /**
     * Only the first row is used; an empty result leaves the seeded movement as it was. endPending
     * wins over startPending. Each flag is cleared after one use, so a later reload shows the
     * record as stored.
     */
    private void onMovementLoaded(List list) {
        if (list.isEmpty()) {
            return;
        }
        TeamMovement remote = (TeamMovement) list.get(0);
        if (endPending) {
            setMovement(copyMovementSwapped(remote));
            endPending = false;
        } else if (startPending) {
            setMovement(copyMovement(remote));
            startPending = false;
        } else {
            setMovement(remote);
        }
    }

    /**
     * With a discipline, its contacts come from the database. Without one, the view gets the
     * non-special disciplines from settings in place of contacts.
     */
    private void syncContacts() {
        if (hasDisciplineId()) {
            ApiRequest req = new ContactsRequest();
            req.setParams(QueryParams.of("discipline_id", Long.toString(disciplineId)));
            req.execute(client.getDatabase(), view::showContacts);
        } else {
            List<Discipline> allDisciplines = client.getSettings().getDisciplines();
            List<Discipline> disciplines = new ArrayList<>();

            for (Discipline discipline : allDisciplines) {
                if (!discipline.isSpecial) {
                    disciplines.add(discipline);
                }
            }

            view.showContacts(disciplines);
        }
    }

    /**
     * Locations are limited to the current game.
     */
    private void syncLocations() {
        ApiRequest req = new LocationQuery();
        req.setParams(QueryParams.of("location_games_id", Long.toString(client.getGame().id)));
        req.execute(client.getDatabase(), view::showLocations);
    }

    private void loadTeamMovement() {
        ApiRequest req = new TeamMovementQuery();
        req.setParams(QueryParams.of("team_movement_id", Long.toString(movement.id)));
        req.execute(client.getDatabase(), this::onMovementLoaded);
    }

    private void syncTransportationModes() {
        new TransportationModeQuery().execute(client.getDatabase(), view::showTransportationModes);
    }

    /**
     * Submit is re-enabled and progress hidden on every outcome. Network failure shows
     * showSubmitFailed; a reply that reached the server but did not succeed shows showSubmitError.
     */
    private void onMovementSubmitted(ActionStatus movementSubmitted) {
        view.setSubmitEnabled(true);
        view.hideProgress();
        if (movementSubmitted.isActionSuccess()) {
            view.showSubmitSuccess();
            client.refreshScreen();
            // Only screens bound to a discipline ask for a movement resync.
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
     * The odometer text is stored in totalPeople; a value not above zero keeps submit disabled.
     */
    void setOdometer(String odometer) {
        movement.totalPeople = ValueParser.parseInt(odometer);
        validateMovement();
    }

    /**
     * null clears the choice and disables the location picker. Picking the original name restores
     * originalDriver, which setDriver recorded.
     */
    void setCrewName(String crewName, String originalCrewName) {
        if (crewName == null) {
            movement.transportationMode = null;
            view.setLocationEnabled(false);
        } else {
            boolean isSame = crewName.equals(originalCrewName);
            view.setCrewSame(isSame);
            movement.transportationMode = isSame ? originalDriver : crewName;
        }
        validateMovement();
    }

    /**
     * Order: register, request the service syncs, fill the pickers from stored data, then load or
     * seed the movement.
     */
    public void syncAll() {
        registerSyncActions();
        requestBaseSync();

        syncContacts();
        syncLocations();
        syncTransportationModes();

        if (movement.id > 0) {
            loadTeamMovement();
        } else {
            // A new movement starts with both departure times at the movement date.
            movement.departDestinationTime = movement.departVillageTime = movement.movementDate;
            view.showMovement(movement);
        }
    }

    /**
     * The form is reset and submit stays disabled until onMovementSubmitted handles the reply.
     */
    void submitMovement() {
        SubmitTeamMovementAction action = new SubmitTeamMovementAction(movement);
        client.sendToGamesService(action.toAction());
        view.resetForm();
        view.setSubmitEnabled(false);
    }

    @Override
    public ActionListener getReceiver() {
        return syncReceiver;
    }

    DateFormat timeFormat() {
        return client.getTimeFormat();
    }

    /**
     * null clears destination. Picking the original name restores originalTransport, which
     * setTransportMode recorded.
     */
    void setVehicleName(String vehicleName, String originalVehicleName) {
        if (vehicleName == null) {
            movement.destination = null;
            view.setLocationEnabled(false);
        } else {
            boolean isSame = vehicleName.equals(originalVehicleName);
            view.setLocationEnabled(isSame);
            movement.destination = isSame ? originalTransport : vehicleName;
        }
        validateMovement();
    }

    public void stopListening() {
        client.unregisterReceiver(this);
    }

    void setSelectedLocation(Discipline location) {
        movement.disciplineId = location.id;
    }

    /**
     * Turning it on resets totalPeople to 0.
     */
    void setOdometerEnabled(boolean started) {
        if (started) {
            movement.totalPeople = 0;
        }
        view.setSubmitEnabled(started);
    }

    void setNote(String note) {
        movement.notes = note;
    }

    /**
     * null clears village. Picking the original name restores originalLocation, which setLocation
     * recorded.
     */
    void setSecondaryName(String secondaryName, String originalSecondaryName) {
        if (secondaryName == null) {
            movement.village = null;
            view.setDriverEnabled(false);
        } else {
            boolean isSame = secondaryName.equals(originalSecondaryName);
            view.setDriverEnabled(isSame);
            movement.village = isSame ? originalLocation : secondaryName;
        }
        validateMovement();
    }


    /**
     * Sets both the baseline that setVehicleName restores and the current destination.
     */
    void setTransportMode(String originalDestination) {
        originalTransport = originalDestination;
        movement.destination = originalDestination;
        validateMovement();
    }

    void setLocation(String originalVillage) {
        originalLocation = originalVillage;
        movement.village = originalVillage;
        validateMovement();
    }

    void setDriver(String originalDriver) {
        this.originalDriver = originalDriver;
        movement.transportationMode = originalDriver;
        validateMovement();
    }

    void refreshTime() {
        showTime(movement.departVillageTime);
    }

    /**
     * Keeps the date, seconds and milliseconds of movementDate and replaces only hour and minute,
     * in the client zone. For example, 08:00:30 set to 14:05 becomes 14:05:30.
     */
    void setTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(client.getTimeZone());
        calendar.setTime(movement.movementDate);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        movement.departVillageTime = calendar.getTime();
        view.showMovement(movement);
        validateMovement();
    }

    public interface SyncView {
        void showContacts(List contacts);

        void showLocations(List locations);

        void showTransportationModes(List transportModes);

        void hideProgress();

        void showSubmitSuccess();

        void showSubmitFailed();

        void showSubmitError();

        void setLocationEnabled(boolean enabled);

        void setDriverEnabled(boolean enabled);

        void setCrewSame(boolean same);

        void setSubmitEnabled(boolean enabled);

        void showTime(int hour, int minute, boolean enabled);

        void showMovement(TeamMovement movement);

        void resetForm();
    }
}

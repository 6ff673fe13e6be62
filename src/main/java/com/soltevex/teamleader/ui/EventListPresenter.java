/*
 * Loads the discipline choices and the filtered event list from the session's local database and
 * pushes them to an EventListView. start registers for the sync and handoff broadcasts, asks the
 * games service to sync, and loads disciplines. Each discipline result goes to the view and then
 * triggers loadEvents, whose rows come back through onDataLoaded. A sync broadcast repeats the
 * discipline and event load, and selectDiscipline reloads events only for a new name. stop
 * unregisters the receivers that start added.
 */
package com.soltevex.teamleader.ui;

import android.content.res.Resources;
import android.text.TextUtils;

import app.api.ApiService;
import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;
import app.core.SessionController;
import app.data.LocalQuery;
import data.DataListener;
import data.QueryParams;
import app.model.Discipline;
import app.model.Event;
import app.model.UserGame;
import app.network.DisciplineQuery;
import app.network.GameDisciplineQuery;
import app.network.EventQuery;
import app.nav.ExternalAppLauncher;
import com.soltevex.teamleader.service.HandoffSessionIntents;

import java.util.Iterator;
import java.util.List;

public class EventListPresenter implements DataListener, BroadcastHub.BroadcastListener {

    public static interface EventListView {

        void showEvents(List events);

        void showDisciplines(List items);

        void showProgress();

        void hideProgress();

        Resources getResources();
    }

    /**
     * Values above 0 restrict events to one location and skip the location sync; 0 means all
     * locations.
     */
    private final long locationId;
    private final EventListView view;
    private final SessionController session;
    private final UserGame userGame;
    /**
     * Null means no discipline filter. The fragment passes null for its all-disciplines entry.
     */
    private String discipline;
    private final ExternalAppLauncher navigator;
    private final ActionListener receiver;

    EventListPresenter(long locationId, EventListView view, SessionController session, ExternalAppLauncher navigator) {
        // CREATE_HANDOFF_SESSION opens the redirect with its first extra and always hides the
        // progress. Any other registered action (event or location sync) reloads the disciplines.
        this.receiver = new ActionListener() {
            @Override
            public void onAction(Action action) {
                String name = action.getName();

                switch (name) {
                    case "com.soltevex.teamleader.CREATE_HANDOFF_SESSION":
                        if (action.getExtras() != null && action.getExtras().length > 0) {
                            EventListPresenter.this.openRedirect(action.getExtras()[0]);
                        }

                        EventListPresenter.this.view.hideProgress();
                        break;
                    default:
                        EventListPresenter.this.loadDisciplines();
                }

            }
        };
        this.locationId = locationId;
        this.view = view;
        this.session = session;
        this.userGame = session.getSettings().getUserGame();
        this.navigator = navigator;
    }

    /**
     * Null-safe comparison: null after null is no change, while "Relay" after null, or null after
     * "Relay", counts as a change.
     */
    private boolean isDisciplineChanged(String discipline) {
        if (discipline != null) {
            return !discipline.equals(this.discipline);
        } else {
            return this.discipline != null;
        }
    }

    private boolean hasEventLocation() {
        return this.locationId > 0L;
    }

    /**
     * Adds the game's stored disciplines not already present (by equals) to the passed list,
     * changing it in place.
     */
    private void addDisciplines(long gameId, List disciplines) {
        List gameDisciplines = (new GameDisciplineQuery(gameId)).query(this.session.getDatabase());
        Iterator disciplineIterator = gameDisciplines.iterator();

        while(disciplineIterator.hasNext()) {
            Discipline discipline = (Discipline)disciplineIterator.next();
            if (!disciplines.contains(discipline)) {
                disciplines.add(discipline);
            }
        }

        // In the merged list the user's disciplines come first, followed by the game's extra ones
        // in query order.
        this.showDisciplines(disciplines);
    }

    /**
     * For a game admin, disciplines are filtered by game id. Otherwise the user's disciplines
     * are fetched and merged with the game's disciplines.
     */
    private void loadDisciplines() {

        if (session.getSettings().isGameAdmin()) {
            long gameId = this.session.getGame().id;
            LocalQuery query = new DisciplineQuery();
            QueryParams params = QueryParams.ofString("discipline_games_id", Long.toString(gameId));
            query.setParams(params);
            query.execute(this.session.getDatabase(), data ->
                    EventListPresenter.this.showDisciplines(data));
        } else {
            long userId = this.session.getUserId();
            long gameId = this.session.getGame().id;
            (new DisciplineQuery(userId, gameId, false)).execute(session.getDatabase(), data -> {
                // gameId is captured before the query, so the merge uses the same game as the
                // query did.
                EventListPresenter.this.addDisciplines(gameId, data);
            });
        }


    }

    /**
     * Receives the rows of the EventQuery that loadEvents runs with this presenter as its
     * listener.
     */
    @Override
    public void onDataLoaded(List items) {
        view.showEvents(items);
    }

    /**
     * The game id filter always applies. The discipline name is added only when non-empty, and the
     * location only when locationId > 0. Results come back through onDataLoaded.
     */
    private void loadEvents() {
        LocalQuery request = new EventQuery();
        QueryParams params = QueryParams.ofString("event_games_id", Long.toString(this.session.getGame().id));
        if (!TextUtils.isEmpty(this.discipline)) {
            // With discipline "Relay" and location 7 the conditions are games id AND discipline
            // name "Relay" AND location id "7". With neither set, only the games id condition
            // remains.
            params = QueryParams.and(params, QueryParams.ofString("discipline_name", this.discipline));
        }

        if (this.hasEventLocation()) {
            params = QueryParams.and(params, QueryParams.ofString("event_location_id", Long.toString(this.locationId)));
        }

        request.setParams(params);
        request.execute(this.session.getDatabase(), EventListPresenter.this);
    }

    private void openRedirect(String key) {
        // key is the first extra of the CREATE_HANDOFF_SESSION broadcast, placed into the schedule
        // URL together with the redirect address.
        String url = ApiService.createScheduleUrl(this.view.getResources(), key, "app://redirect");
        ScreenDestination destination = new ScreenDestination.PageViewerDestination(null, new String[]{url});
        this.session.showScreen(destination, true);
    }

    /**
     * Events are reloaded here for the selected discipline too, since the fragment's spinner
     * re-selection goes through selectDiscipline, which reloads only when the name changed.
     */
    private void showDisciplines(List disciplines) {
        this.view.showDisciplines(disciplines);
        this.loadEvents();

    }

    private void syncEvents() {
        Action action = new Action("com.soltevex.teamleader.ACTION_SYNC_EVENTS");
        this.session.sendToGamesService(action);
        // Locations are only synced for the unfiltered list; a location-specific list syncs events
        // alone.
        if (!this.hasEventLocation()) {
            action = new Action("com.soltevex.teamleader.ACTION_SYNC_LOCATIONS");
            this.session.sendToGamesService(action);
        }

    }

    @Override
    public ActionListener getReceiver() {
        return this.receiver;
    }

    public SessionController getSession() {
        return this.session;
    }

    public String buildCalendarUrl(String baseUrl, String path, String suffix) {
        // The string is built first but only returned when the feed token is non-null. Without a
        // token the result is null, not a URL containing "null".
        String url = baseUrl + path + this.userGame.icalFeedToken + suffix;
        return this.userGame.icalFeedToken != null ? url : null;
    }

    void createEvent() {
        // Progress stays up until the CREATE_HANDOFF_SESSION reply reaches the receiver, which
        // hides it. After stop, that reply is no longer received.
        this.view.showProgress();
        this.session.sendToGamesService(new HandoffSessionIntents().createSession());
    }

    public void stop() {
        // Undoes all three addReceiver calls made in start. The fragment calls this from
        // onDestroyView.
        this.session.unregisterReceiver(this);
    }

    void selectDiscipline(String discipline) {
        // A call with the same name, such as the fragment's repeat report after a discipline
        // refresh, does not query again, since showDisciplines has already loaded the events.
        if (this.isDisciplineChanged(discipline)) {
            this.discipline = discipline;
            this.loadEvents();
        }

    }

    void openEvent(Event event) {
        // Navigates by the event's id only; the row's loaded data is not passed on.
        ScreenDestination destination = new ScreenDestination.EventDestination(event.id);
        this.session.showScreen(destination, true);
    }

    public void openUrl(String url) {
        this.navigator.openUrl(url);
    }

    public void start() {
        // Registered before syncing, so the sync broadcasts reach loadDisciplines.
        this.session.addReceiver("com.soltevex.teamleader.ACTION_SYNC_EVENTS", this);
        this.session.addReceiver("com.soltevex.teamleader.ACTION_SYNC_LOCATIONS", this);
        this.session.addReceiver("com.soltevex.teamleader.CREATE_HANDOFF_SESSION", this);
        this.syncEvents();
        this.loadDisciplines();
    }
}

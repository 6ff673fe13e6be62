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

/**
 * Presenter for the event list. A null discipline means no discipline filter.
 */
public class EventListPresenter implements DataListener, BroadcastHub.BroadcastListener {

    public static interface EventListView {

        void showGames(List items);

        void showDisciplines(List items);

        void showProgress();

        void hideProgress();

        Resources getResources();
    }

    private final long eventId;
    private final EventListView view;
    private final SessionController session;
    private final UserGame settings;
    private String discipline;
    private final ExternalAppLauncher searchHelper;
    private final ActionListener receiver;

    EventListPresenter(long eventId, EventListView view, SessionController session, ExternalAppLauncher searchHelper) {
        // CREATE_HANDOFF_SESSION opens the redirect with its first extra and always hides the
        // progress. Any other registered action (event or location sync) reloads the games.
        this.receiver = new ActionListener() {
            @Override
            public void onAction(Action intent) {
                String action = intent.getName();

                switch (action) {
                    case "com.soltevex.teamleader.CREATE_HANDOFF_SESSION":
                        if (intent.getExtras() != null && intent.getExtras().length > 0) {
                            EventListPresenter.this.openRedirect(intent.getExtras()[0]);
                        }

                        EventListPresenter.this.view.hideProgress();
                        break;
                    default:
                        EventListPresenter.this.loadGames();
                }

            }
        };
        this.eventId = eventId;
        this.view = view;
        this.session = session;
        this.settings = session.getSettings().getUserGame();
        this.searchHelper = searchHelper;
    }

    /**
     * Null-safe comparison, so choosing "all" again while already unfiltered triggers no reload.
     */
    private boolean isDisciplineChanged(String discipline) {
        if (discipline != null) {
            return !discipline.equals(this.discipline);
        } else {
            return this.discipline != null;
        }
    }

    /**
     * Zero or negative means the list is not tied to one location. The fragment passes 0 when no
     * argument was given.
     */
    private boolean hasEventLocation() {
        return this.eventId > 0L;
    }

    /**
     * Adds the location's stored disciplines not already present (by equals) to the passed list,
     * changing it in place.
     */
    private void addGames(long locationId, List users) {
        List games = (new GameDisciplineQuery(locationId)).query(this.session.getDatabase());
        Iterator gameIterator = games.iterator();

        while(gameIterator.hasNext()) {
            Discipline g = (Discipline)gameIterator.next();
            if (!users.contains(g)) {
                users.add(g);
            }
        }

        this.showGames(users);
    }

    /**
     * In discipline mode, contacts are filtered by game id. Otherwise contacts since the last sync
     * are fetched and merged with the location's disciplines.
     */
    private void loadGames() {

        if (session.getSettings().isGameAdmin()) {
            long userId = this.session.getGame().id;
            LocalQuery query = new DisciplineQuery();
            QueryParams params = QueryParams.ofString("discipline_games_id", Long.toString(userId));
            query.setParams(params);
            query.execute(this.session.getDatabase(), data ->
                    EventListPresenter.this.showGames(data));
        } else {
            long lastSync = this.session.getUserId();
            long locationId = this.session.getGame().id;
            final long finalLocationId = locationId;
            (new DisciplineQuery(lastSync, locationId, false)).execute(session.getDatabase(), data -> {
                EventListPresenter.this.addGames(finalLocationId, data);
            });
        }


    }

    @Override
    public void onDataLoaded(List items) {
        view.showGames(items);
    }

    /**
     * The game id filter always applies. The discipline name is added only when non-empty, and the
     * location only when eventId > 0. Results come back through onDataLoaded.
     */
    private void loadFilteredGames() {
        LocalQuery request = new EventQuery();
        QueryParams params = QueryParams.ofString("event_games_id", Long.toString(this.session.getGame().id));
        if (!TextUtils.isEmpty(this.discipline)) {
            params = QueryParams.and(params, QueryParams.ofString("discipline_name", this.discipline));
        }

        if (this.hasEventLocation()) {
            params = QueryParams.and(params, QueryParams.ofString("event_location_id", Long.toString(this.eventId)));
        }

        request.setParams(params);
        request.execute(this.session.getDatabase(), EventListPresenter.this);
    }

    private void openRedirect(String key) {
        String url = ApiService.createScheduleUrl(this.view.getResources(), key, "app://redirect");
        ScreenDestination destination = new ScreenDestination.PageViewerDestination(null, new String[]{url});
        this.session.showScreen(destination, true);
    }

    /**
     * Events are reloaded here for the selected discipline too, since the fragment's spinner
     * re-selection goes through selectDiscipline, which reloads only when the name changed.
     */
    private void showGames(List users) {
        this.view.showDisciplines(users);
        this.loadFilteredGames();

    }

    /**
     * Locations are synced only when the list is not scoped to one location.
     */
    private void syncGames() {
        Action action = new Action("com.soltevex.teamleader.ACTION_SYNC_EVENTS");
        this.session.sendToGamesService(action);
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

    /**
     * Returns null without a feed token, and the fragment then hides the button. With a null token
     * the string is still built, but it is discarded.
     */
    public String buildTitle(String baseUrl, String title, String suffix) {
        String text = baseUrl + title + this.settings.icalFeedToken + suffix;
        return this.settings.icalFeedToken != null ? text : null;
    }

    /**
     * The progress dialog stays until the CREATE_HANDOFF_SESSION broadcast hides it.
     */
    void syncAll() {
        this.view.showProgress();
        Action create = (new HandoffSessionIntents()).createSession();
        this.session.sendToGamesService(create);
    }

    public void stop() {
        this.session.unregisterReceiver(this);
    }

    void selectDiscipline(String discipline) {
        if (this.isDisciplineChanged(discipline)) {
            this.discipline = discipline;
            this.loadFilteredGames();
        }

    }

    void openGame(Event event) {
        ScreenDestination destination = new ScreenDestination.EventDestination(event.id);
        this.session.showScreen(destination, true);
    }

    public void setSearchQuery(String query) {
        this.searchHelper.openUrl(query);
    }

    public void start() {
        // Registered before syncing, so the sync broadcasts reach loadGames.
        this.session.addReceiver("com.soltevex.teamleader.ACTION_SYNC_EVENTS", this);
        this.session.addReceiver("com.soltevex.teamleader.ACTION_SYNC_LOCATIONS", this);
        this.session.addReceiver("com.soltevex.teamleader.CREATE_HANDOFF_SESSION", this);
        this.syncGames();
        this.loadGames();
    }
}

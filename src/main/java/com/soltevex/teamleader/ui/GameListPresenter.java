/*
 * Builds the list of current games for a game picker view and lets the user switch the session's
 * selected game. start registers for the authenticate broadcast and for game updates, then loads
 * the list at once. Either signal afterwards rebuilds the whole list from the local database, and
 * stop removes both registrations. Each entry carries its own selection action, so the view runs
 * it without touching the session. Selecting a game updates the session before the view is
 * refreshed.
 */
package com.soltevex.teamleader.ui;

import app.core.SessionController;
import app.model.Game;
import app.network.GameQuery;
import app.data.LocalQuery;
import data.QueryParams;

import java.util.ArrayList;
import java.util.List;

import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;

public class GameListPresenter implements BroadcastHub.BroadcastListener, SessionController.GameListener {
    /**
     * One row for the view: the game's name, whether it is the session's selected game, and the
     * action that selects it.
     */
    static class GameItem {
        public interface GameAction {
            void run();
        }

        String name;
        boolean current;
        GameAction action;

        GameItem(String name, boolean current, GameAction action) {
            this.name = name;
            this.current = current;
            this.action = action;
        }
    }

    public interface GameListView {
        void sendSupportEmail(String email);

        void showGames(List games);

        void refreshView();

        void showLogoutDialog();
    }

    private final GameListView view;
    private final SessionController session;

    GameListPresenter(GameListView view, SessionController session) {
        this.view = view;
        this.session = session;
    }

    private void reloadGames() {
        List<GameItem> items = new ArrayList<GameItem>();
        LocalQuery<Game> query = new GameQuery();
        query.setParams(QueryParams.equalTo("games_is_current", "1"));
        List<Game> games = query.query(session.getDatabase());
        Game current = session.getGame();
        // A row counts as current by id match, not identity, so a reloaded copy of the selected
        // game is still marked. With no selected game no row is marked. Each lambda captures its
        // own game.
        for (Game game : games) {
            items.add(new GameItem(game.name, current != null && current.id == game.id, () -> selectGame(game)));
        }
        view.showGames(items);
    }

    private void selectGame(Game game) {
        session.onGameSelected(game);
        view.refreshView();
    }

    @Override
    public void onGameUpdated(Game game) {
        reloadGames();
    }

    private final ActionListener eventListener = new ActionListener() {
        @Override
        public void onAction(Action action) {
            reloadGames();
        }
    };

    @Override
    public ActionListener getReceiver() {
        return eventListener;
    }

    /**
     * The address is the game's feedback email; nothing happens when there is no game or no
     * email.
     */
    void sendSupportEmail() {
        Game game = session.getGame();
        if (game != null) {
            String email = game.feedbackEmail;
            if (email != null) {
                view.sendSupportEmail(email);
            }
        }
    }

    public void openPage(String title, String url) {
        session.showScreen(new ScreenDestination.PageViewerDestination(title, new String[] { url }), true);
    }

    void confirmLogout() {
        view.refreshView();
        view.showLogoutDialog();
    }


    public void stop() {
        session.unregisterReceiver(this);
        session.removeGameListener(this);
    }

    public void start() {
        session.addReceiver("com.soltevex.teamleader.ACTION_AUTHENTICATE", this);
        session.addGameListener(this);
        reloadGames();
    }
}

/*
 * Presenter behind the home screen. It reads the current game and settings from the
 * SessionController and builds the card list from module flags stored in the local database. It
 * drives a HomeView with the title, logo, dispatch status and notification badge. start() is
 * called once after construction: it asks the service for syncs and registers this object as a
 * broadcast listener, and unregister() undoes that. Incoming sync actions go through
 * actionReceiver: a config sync triggers a resource sync request, and a resource sync reloads the
 * title and rebuilds the menu.
 */
package com.soltevex.teamleader.ui;

import android.content.Context;
import android.text.TextUtils;

import app.core.SessionController;
import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;
import app.model.Game;
import app.model.GameConfig;
import app.model.Resource;
import app.nav.NetworkUtils;
import app.network.DisciplineResourceQuery;
import app.network.GamesConfigQuery;
import app.network.NotificationQuery;
import app.data.LocalQuery;
import data.QueryParams;

import com.soltevex.teamleader.R;

import java.util.ArrayList;
import java.util.List;

public class HomePresenter implements BroadcastHub.BroadcastListener {
    private HomeView view;
    private ResourceOpener resourceOpener;
    /**
     * Navigation, settings, database access and service messages all go through this controller.
     */
    private SessionController dispatcher;
    /**
     * Size of the last delivered-notification query, read by the fragment whenever its menu is
     * rebuilt; 0 until the first query returns.
     */
    private int notificationCount;

    /**
     * A notifications action recounts the badge, resources reloads title, logo and menu, config
     * asks for a resource sync, and a session change recomputes the status. Any other action name
     * falls through and is ignored.
     */
    private final ActionListener actionReceiver = new ActionListener() {
        @Override
        public void onAction(final Action action) {
            switch (action.getName()) {
                case "com.soltevex.teamleader.ACTION_SYNC_NOTIFICATIONS": {
                    loadNotifications();
                    break;
                }

                case "com.soltevex.teamleader.ACTION_SYNC_RESOURCES": {
                    loadSessionData();
                    break;
                }

                case "com.soltevex.teamleader.ACTION_SYNC_GAMES_CONFIG": {
                    requestResourcesSync();
                    break;
                }

                case "com.soltevex.teamleader.ACTION_MODIFY_SESSION": {
                    refreshSession();
                    break;
                }
            }
        }
    };

    /**
     * Card model. Each constructor fills one title field and one icon field, and CardViewHolder
     * prefers title over titleRes and a non-empty iconUrl over iconRes.
     */
    public static class HomeItem {
        public int titleRes;

        public int iconRes;

        public String title;

        public String iconUrl;

        public interface Action {
            void run();
        }

        public Action action;

        HomeItem(int titleRes, int iconRes, Action action) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.action = action;
        }

        HomeItem(String title, int iconRes, Action action) {
            this.title = title;
            this.iconRes = iconRes;
            this.action = action;
        }

        HomeItem(String title, String url, Action action) {
            this.title = title;
            this.iconUrl = url;
            this.action = action;
        }
    }

    /**
     * getContext is part of the view so the presenter can check connectivity without holding a
     * context itself.
     */
    public interface HomeView extends ResourceOpener.ResourceView {
        void showNoGameDialog();

        void setBadgeCount(int count);

        void setStatus(boolean visible, boolean toggleVisible, boolean checked);

        void showOfflineDialog();

        void setTitleText(String text);

        void setImageUrl(String url);

        Context getContext();

        boolean hasPermission();

        void showPermissionDialog();

        void setItems(List items);
    }

    private void openContacts() {
        dispatcher.showScreen(new ScreenDestination.ContactsDestination(), true);
    }

    private void openEvents() {
        dispatcher.showScreen(new ScreenDestination.EventsDestination(0L), true);
    }

    private void openLocations() {
        dispatcher.showScreen(new ScreenDestination.LocationsDestination(), true);
    }

    private void openResources() {
        dispatcher.showScreen(new ScreenDestination.ResourcesDestination("resources"), true);
    }

    private void openSurveys() {
        dispatcher.showScreen(new ScreenDestination.SurveysDestination(), true);
    }

    /**
     * Opens the resources screen for "transportation".
     */
    private void openTransportation() {
        dispatcher.showScreen(new ScreenDestination.ResourcesDestination("transportation"), true);
    }

    /**
     * When offline, the offline dialog's retry button calls openDispatchRequest without checking
     * the connection again.
     */
    private void requestDispatch() {
        if (NetworkUtils.isConnected(view.getContext())) {
            openDispatchRequest();
        } else {
            view.showOfflineDialog();
        }
    }

    private void requestGamesConfigSync() {
        // When an action with this name comes back to actionReceiver, it leads to
        // requestResourcesSync.
        dispatcher.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_GAMES_CONFIG"));
    }

    private void requestNotificationsSync() {
        dispatcher.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_NOTIFICATIONS"));
    }

    private void requestResourcesSync() {
        dispatcher.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_RESOURCES"));
    }

    /**
     * Passes canManageTransport as visible, a game id above 0 as toggleVisible, and the
     * controller's current dispatch flag as checked. For example, a user whose game id is 0 never
     * sees the switch.
     */
    private void refreshSession() {
        final boolean hasTeam = dispatcher.getSettings().getUserGame().id > 0;
        view.setStatus(dispatcher.getSettings().canManageTransport(), hasTeam, dispatcher.isDispatchAvailable());
    }

    private boolean isDispatchEnabled(final long gameId) {
        return isModuleEnabled("mod.dispatch.enabled", gameId);
    }

    /**
     * Only the first matching config row counts, and only the exact string "true" enables the
     * module, so no rows, "TRUE" or "1" all give false. Each call queries the database
     * synchronously.
     */
    private boolean isModuleEnabled(final String key, final long gameId) {
        final List<GameConfig> availableConfigs = new GamesConfigQuery(key, gameId).fetch(dispatcher.getDatabase());
        return !availableConfigs.isEmpty() && "true".equals(availableConfigs.get(0).value);
    }

    private void openTeamMovements(boolean isAdmin) {
        dispatcher.showScreen(new ScreenDestination.MovementPagerDestination(isAdmin), true);
    }

    private void openFeaturedResource(Resource resource) {
        resourceOpener.open(resource);
    }

    private void openResource(final Resource resource) {
        resourceOpener.open(resource);
    }

    /**
     * Runs when the async query delivers; the badge then shows how many notifications have the
     * delivered status.
     */
    private void onNotificationsLoaded(final List notifications) {
        notificationCount = notifications.size();
        view.setBadgeCount(notificationCount);
    }

    /**
     * Returns the game so start() can choose between config sync and the no-game dialog; with no
     * game, nothing is pushed to the view. The permission dialog appears on every run where
     * dispatch is on and permission is missing, including after each resource sync.
     */
    private Game loadSessionData() {
        final Game game = dispatcher.getGame();
        if (game != null) {
            view.setImageUrl(game.logoUrl);
            view.setTitleText(game.name);
            buildMenu(game.id);

            if (isDispatchEnabled(game.id) && !view.hasPermission()) {
                view.showPermissionDialog();
            }

            refreshSession();
        }

        return game;
    }

    /**
     * Cards come in a fixed order: profile, account, events, optional transportation, resources,
     * optional surveys, optional dispatch, optional team movements, then one card per featured
     * resource. For example, with only surveys enabled and two featured resources, the grid gets 4
     * + 1 + 2 = 7 cards. Four module lookups run on every rebuild.
     */
    private void buildMenu(long gameId) {
        List<HomeItem> items = new ArrayList<>();

        // builds the menu
        items.add(new HomeItem(R.string.menu_profile, R.drawable.ic_menu_profile, () -> openContacts()));
        items.add(new HomeItem(R.string.menu_account, R.drawable.ic_menu_account, () -> openLocations()));

        // shows the event list
        items.add(new HomeItem(R.string.menu_events, R.drawable.ic_menu_games, () -> openEvents()));

        // if transportation is enabled
        if (isModuleEnabled("mod.transportation.enabled", gameId)) {
            items.add(new HomeItem(R.string.menu_transportation, R.drawable.ic_menu_transportation, () -> openTransportation()));
        }

        // resources is always shown
        items.add(new HomeItem(R.string.menu_resources, R.drawable.ic_menu_news, () -> openResources()));

        // if surveys is enabled
        if (isModuleEnabled("mod.surveys.enabled", gameId)) {
            items.add(new HomeItem(R.string.menu_surveys, R.drawable.ic_menu_surveys, () -> openSurveys()));
        }

        if (isDispatchEnabled(gameId)) {
            items.add(new HomeItem(R.string.menu_location_dispatch, R.drawable.ic_menu_dispatch, () -> requestDispatch()));
        }

        // if team movements is enabled
        final boolean teamMovementsEnabled = isModuleEnabled("mod.teammovements.enabled", gameId);
        final boolean isAdmin = dispatcher.getSettings().hasAdminAccess();
        final boolean teamMovementsPublic = dispatcher.getSettings().canManageTransport();
        // Both the module flag and one of the two permissions are needed; with the module off, the
        // card is hidden even for admins.
        if (teamMovementsEnabled && (isAdmin || teamMovementsPublic)) {
            // Who can manage transport gets the day overview with export; a discipline admin gets
            // the movement list.
            items.add(new HomeItem(R.string.menu_teammovements, R.drawable.ic_menu_transfer, () -> openTeamMovements(teamMovementsPublic)));
        }

        // gets the list of featured resources
        final LocalQuery featuredQuery = new DisciplineResourceQuery();
        // Keeps only featured resources that belong to the controller's current game.
        featuredQuery.setFilter(QueryParams.and(
                QueryParams.equalsBoolean("resource_is_featured", true),
                QueryParams.equalsLong("resource_games_id", dispatcher.getGame().id)
        ));

        final List<Resource> resources = (List<Resource>) featuredQuery.fetch(dispatcher.getDatabase());
        for (final Resource resource : resources) {
            // Resources with an image URL get a URL icon card; the rest use the resource's own
            // icon resource.
            if (!TextUtils.isEmpty(resource.imageUrl)) {
                items.add(new HomeItem(resource.title, resource.imageUrl, () -> openFeaturedResource(resource)));
            } else {
                items.add(new HomeItem(resource.title, resource.getIconResId(), () -> openResource(resource)));
            }
        }

        // updates the view with new items
        view.setItems(items);
    }

    /**
     * Works asynchronously, so the badge changes after this returns. In start() it shows the local
     * count first, and the count is taken again when a notifications sync action arrives.
     */
    private void loadNotifications() {
        final LocalQuery notificationQuery = new NotificationQuery();
        notificationQuery.setFilter(QueryParams.equalsString("notification_status", "delivered"));
        notificationQuery.fetchAsync(dispatcher.getDatabase(), notifications -> onNotificationsLoaded(notifications));
    }

    /* handlers */
    public void unregister() {
        // Removes this listener from the controller and stops the opener; the fragment calls it
        // from onDestroyView.
        dispatcher.unregisterReceiver(this);
        resourceOpener.stop();
    }

    void openNotifications() {
        dispatcher.showScreen(new ScreenDestination.NotificationsDestination(), true);
    }

    public void logout() {
        dispatcher.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_LOGOUT"));
    }

    public void openDispatchRequest() {
        dispatcher.showScreen(new ScreenDestination.DispatchRequestDestination(), true);
    }

    public void setDispatchAvailable(boolean available) {
        dispatcher.setDispatchAvailable(available);
    }

    @Override
    public ActionListener getReceiver() {
        return actionReceiver;
    }

    /**
     * Asks the service to sync notifications and counts the local ones right away. Config sync and
     * its receiver need a game id above 0; otherwise the no-game dialog is shown. The
     * remaining receivers are always registered and removed in unregister().
     */
    public void start() {
        resourceOpener.start();
        requestNotificationsSync();
        loadNotifications();
        // Filling the title, menu and status happens before the receivers below are registered, so
        // the first refresh does not depend on a broadcast.
        final Game game = loadSessionData();
        if (game != null && game.id > 0) {
            requestGamesConfigSync();
            dispatcher.addReceiver("com.soltevex.teamleader.ACTION_SYNC_GAMES_CONFIG", this);
        } else {
            view.showNoGameDialog();
        }
        dispatcher.addReceiver("com.soltevex.teamleader.ACTION_SYNC_RESOURCES", this);
        dispatcher.addReceiver("com.soltevex.teamleader.ACTION_SYNC_NOTIFICATIONS", this);
        dispatcher.addReceiver("com.soltevex.teamleader.ACTION_MODIFY_SESSION", this);
    }


    /* constructor */
    HomePresenter(HomeView view, SessionController dispatcher) {
        // The opener shares the same view and controller; nothing loads until start().
        this.view = view;
        this.dispatcher = dispatcher;
        this.resourceOpener = new ResourceOpener(view, dispatcher);
    }

    int getNotificationCount() {
        return notificationCount;
    }

}

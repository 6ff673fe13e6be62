/*
 * Loads notifications from the local database into a view and keeps them in step with sync
 * broadcasts. start registers for the sync action, asks the games service to sync and loads the
 * local copy at once. Each later sync broadcast reloads the list and asks the service to mark
 * every notification read. stopListening undoes the registration.
 */
package com.soltevex.teamleader.ui;

import app.core.SessionController;
import app.model.Notification;
import app.network.NotificationQuery;

import java.util.List;

import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;

public class NotificationsPresenter implements BroadcastHub.BroadcastListener {
    interface NotificationsView {
        void showNotifications(List notifications);
    }

    private NotificationsView view;
    private SessionController session;

    private void deliver(List notifications) {
        view.showNotifications(notifications);
    }

    NotificationsPresenter(NotificationsView view, SessionController session) {
        this.view = view;
        this.session = session;
    }

    private void loadNotifications() {
        NotificationQuery query = new NotificationQuery();
        // Results arrive through the callback and are passed straight to the view.
        query.execute(session.getDatabase(), results -> deliver(results));
    }

    private void sendMarkAllRead() {
        session.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SET_ALL_NOTIFICATIONS_READ"));
    }

    private ActionListener eventListener = new ActionListener() {
        @Override
        public void onAction(Action action) {
            loadNotifications();
            sendMarkAllRead();
        }
    };

    @Override
    public ActionListener getReceiver() {
        return eventListener;
    }

    /**
     * This only navigates to the compose screen; the mark-read request itself is sent from the
     * broadcast handler.
     */
    void openCompose() {
        session.showScreen(new ScreenDestination.ComposeNotificationDestination(), true);
    }

    void openItem(Notification item) {
        // Only survey notifications navigate, to the survey list; any other content type does
        // nothing.
        if ("survey".equals(item.contentType)) {
            session.showScreen(new ScreenDestination.SurveysDestination(), true);
        }
    }

    public void stopListening() {
        session.unregisterReceiver(this);
    }

    public void start() {
        session.addReceiver("com.soltevex.teamleader.ACTION_SYNC_NOTIFICATIONS", this);
        // The local load does not wait for the sync, so stored notifications show first and the
        // sync broadcast refreshes them.
        requestSync();
        loadNotifications();
    }

    boolean canCompose() {
        // Compose access follows the admin flag in the session settings.
        return session.getSettings().hasAdminAccess();
    }

    private void requestSync() {
        session.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_NOTIFICATIONS"));
    }
}

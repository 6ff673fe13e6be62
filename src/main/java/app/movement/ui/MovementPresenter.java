/*
 * Loads recipient entries from the local database in two chained queries, disciplines first and
 * then contacts. Both are limited to the user's admin disciplines unless the user is game admin,
 * and the combined list reaches the view once. Edits from the view update the draft and recompute
 * whether Save is allowed. start registers for the sync and send actions, asks for a contact sync,
 * and loads immediately. Each finished sync reloads the list, and a send result re-enables Save
 * and reports success, a lost connection or a failure.
 */
package app.movement.ui;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.action.ActionStatus;
import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;
import app.data.LocalQuery;
import data.QueryParams;
import app.core.SessionController;
import app.model.Contact;
import app.model.Discipline;
import app.model.NotificationDraft;
import app.network.DisciplineQuery;
import app.network.ContactQuery;
import com.soltevex.teamleader.service.NotificationRequest;

/**
 * Loads discipline and member entries for the picker, keeps the chosen message, recipients and link
 * in a NotificationDraft, and sends the notification through the games service.
 */
class MovementPresenter implements BroadcastHub.BroadcastListener {

    public interface MovementView {

        void showSent();

        void showItems(List entries);

        void setSaveEnabled(boolean enabled);

        void hideProgress();

        void showSending();

        void showNoConnection();

        void showSendFailed();

    }


    private final NotificationDraft state;

    private final SessionController services;

    private final MovementView view;

    /**
     * One listener for both registered actions. The sync action reloads entries from the database,
     * and the send action carries the outcome of submit.
     */
    private final ActionListener actionListener = new ActionListener() {

        @Override
        public void onAction(Action payload) {
            switch (payload.getName()) {
                case "com.soltevex.teamleader.ACTION_SYNC_CONTACTS":
                    syncContacts();
                    break;

                case "com.soltevex.teamleader.ACTION_SEND_NOTIFICATION":
                    handleNotification(new ActionStatus(payload));
                    break;

            }
        }

    };


    MovementPresenter(MovementView view, SessionController services) {
        this.view = view;

        this.services = services;

        this.state = new NotificationDraft();
    }


    /**
     * Each space-separated word must be a prefix of the lowercased first or last name; result
     * turns false at the first word that fits neither, and stays false. With first name ab and
     * last name cd, the token ab c matches and ab x does not. The words are not lowercased. An
     * empty token splits into one empty word, which matches any contact with a name; a null token
     * never matches.
     */
    private boolean matchesMember(Contact contact, String token) {
        if (token != null) {
            boolean result = true;

            for (String word : token.split(" ")) {
                result = result && contact.firstName != null && contact.firstName.toLowerCase().startsWith(word) ||
                        result && contact.lastName != null && contact.lastName.toLowerCase().startsWith(word);
            }

            return result;
        }

        return false;
    }

    private boolean matchesDiscipline(Discipline discipline, String token) {
        // Prefix test against the lowercased name, with the token used as given.
        return discipline.name.toLowerCase().startsWith(token);
    }

    /**
     * True when the contact shares at least one discipline with the list, compared by equals
     * through List.contains; an empty contact list gives false.
     */
    private boolean containsAny(List disciplines, List contactDisciplines) {
        for (Object discipline : contactDisciplines) {
            if (disciplines.contains(discipline)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Appends to the discipline entries built earlier, so disciplines come before members in the
     * list the view gets. Each member shows as last name, comma, first name.
     */
    private void fillMemberItems(boolean allDisciplines, List selected, List entries, List contacts) {
        for (Object entry : contacts) {
            Contact contact = (Contact) entry;

            // Unless every discipline is allowed, keep only contacts in a selected discipline
            if (!allDisciplines && !containsAny(selected, contact.getContactDisciplines())) {
                continue;
            }

            NotificationDraft.Recipient item = new NotificationDraft.Recipient();
            item.id = contact.id;
            item.value = contact.lastName + ", " + contact.firstName;
            item.payload = contact;
            item.type = "user";

            entries.add(item);
        }

        view.showItems(entries);
    }

    /**
     * Discipline entries come first. Members are added only when the contact query returns, so the
     * view is updated once with both kinds.
     */
    private void fillDisciplineItems(boolean allDisciplines, List disciplines, long gameId, List all) {
        List entries = new ArrayList();

        for (Object entry : all) {
            Discipline discipline = (Discipline) entry;

            // Non-admins see only disciplines that are in their admin list.
            if (!allDisciplines && !disciplines.contains(discipline)) {
                continue;
            }

            NotificationDraft.Recipient item = new NotificationDraft.Recipient();
            item.id = discipline.id;
            item.value = discipline.name;
            item.payload = discipline;
            item.type = "discipline";

            entries.add(item);
        }

        ContactQuery task = new ContactQuery(gameId);

        task.execute(services.getDatabase(), values -> {
            MovementPresenter.this.fillMemberItems(allDisciplines, disciplines, entries, values);
        });
    }

    private void syncContacts() {
        // Game admins get every discipline of the current game; others get only their admin
        // disciplines and the contacts in them.
        long gameId = services.getGame().id;

        LocalQuery request = new DisciplineQuery();

        List disciplines = services.getSettings().getAdminDisciplines();
        boolean allDisciplines = services.getSettings().isGameAdmin();

        request.setParams(QueryParams.of("discipline_games_id", Long.toString(gameId)));

        request.execute(services.getDatabase(), rows -> {
            MovementPresenter.this.fillDisciplineItems(allDisciplines, disciplines, gameId, rows);
        });
    }


    private void handleNotification(ActionStatus status) {
        // Every outcome re-enables Save and closes the progress, undoing what submit set. Only
        // success leaves the screen, and a failed network is reported separately from other
        // failures.
        view.setSaveEnabled(true);

        view.hideProgress();

        if (status.isActionSuccess()) {
            view.showSent();

            services.navigateBack();
        } else if (!status.isNetworkSuccess()) {
            view.showNoConnection();
        } else {
            view.showSendFailed();
        }
    }


    private void registerActions() {
        // Called by both start and startListening.
        services.addReceiver("com.soltevex.teamleader.ACTION_SYNC_CONTACTS", this);

        services.addReceiver("com.soltevex.teamleader.ACTION_SEND_NOTIFICATION", this);
    }

    private void requestContactSync() {
        services.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_CONTACTS"));
    }


    /**
     * Save needs a non-empty message and at least one recipient.
     */
    private void updateSaveEnabled() {
        view.setSaveEnabled(!TextUtils.isEmpty(state.message) && !state.recipients.isEmpty());
    }


    @Override
    public ActionListener getReceiver() {
        return actionListener;
    }

    public NotificationDraft getState() {
        return state;
    }

    public boolean hasAccess() {
        return services.getSettings().isGameAdmin();
    }

    public boolean hasLink() {
        return state.linkUrl != null;
    }


    public void startListening() {
        registerActions();
    }

    public void stopListening() {
        services.unregisterReceiver(this);
    }

    void setMessage(String message) {
        state.message = message;

        updateSaveEnabled();
    }
    /**
     * Replaces the whole recipient list, so the view must pass every chosen entry each time.
     */
    void setItems(List entries) {
        state.recipients.clear();
        state.recipients.addAll(entries);

        updateSaveEnabled();
    }

    /**
     * Routes by entry type to the matching test; entries of any other type, such as all, never
     * match.
     */
    boolean matchesItem(NotificationDraft.Recipient entry, String token) {
        switch (entry.type) {
            case "user":
                return matchesMember((Contact) entry.payload, token);

            case "discipline":
                return matchesDiscipline((Discipline) entry.payload, token);

            default:
                return false;

        }
    }


    public void start() {
        // Loads what the database holds now and also asks for a sync; when the sync action
        // arrives, the list is loaded again.
        registerActions();
        requestContactSync();
        syncContacts();
    }

    public void clearLink() {
        state.linkUrl = null;
        state.linkLabel = null;
    }
    /**
     * An empty url is ignored and the earlier link stays.
     */
    public void setLink(String label, String url) {
        if (!TextUtils.isEmpty(url)) {
            state.linkUrl = url;
            state.linkLabel = label;
        }
    }

    void submit() {
        services.sendToGamesService(new NotificationRequest(state).toSendNotificationEvent());

        view.showSending();
        // Save stays disabled until the send action's result reaches handleNotification.
        view.setSaveEnabled(false);
    }

}

package com.soltevex.teamleader.ui;

import android.text.TextUtils;

import app.core.SessionController;
import app.model.Contact;
import app.model.GameContact;
import app.network.DisciplineQuery;
import app.network.GameContactQuery;
import app.network.ContactQuery;

import app.data.LocalQuery;
import data.QueryParams;

import app.events.Action;
import app.events.ActionListener;
import app.events.BroadcastHub;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

/**
 * Game Contacts Presenter
 */
public class GameContactsPresenter implements BroadcastHub.BroadcastListener {

    private final GameContactsView view;
    private final SessionController host;
    private String query;
    private String disciplineFilter;
    private final ActionListener syncReceiver;

    /**
     * Game Contacts Screen View
     */
    public interface GameContactsView {
        /**
         * Show list of contacts dependent on the query and discipline filter
         * @param contacts Filtered list of contacts
         */
        void showItems(List contacts);

        /**
         * Show list of disciplines for the discipline filter
         * @param disciplines List of all disciplines
         */
        void showDisciplines(List disciplines);
    }

    /**
     * On ACTION_SYNC_CONTACTS the receiver asks the games service for a game-contacts sync. Any
     * other action, and only ACTION_SYNC_GAME_CONTACTS is registered besides it, reloads game
     * contacts and refreshes the contact copy while sync is on.
     */
    GameContactsPresenter(GameContactsView view, SessionController host) {
        this.syncReceiver = new ActionListener() {
            @Override
            public void onAction(Action action) {
                if ("com.soltevex.teamleader.ACTION_SYNC_CONTACTS".equals(action.getName())) {
                    host.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_GAME_CONTACTS"));
                } else {
                    loadDisciplines();
                    if (host.isContactCopyEnabled()) {
                        host.enableContactCopy();
                    }
                }
            }
        };
        this.view = view;
        this.host = host;
    }

    /**
     * If the sync action has been requested
     * @return true if Sync checked
     */
    boolean isSyncing() {
        return host.isContactCopyEnabled();
    }

    void disableSync() {
        host.disableContactCopy();
    }

    void enableSync() {
        host.enableContactCopy();
    }

    /**
     * Set the current user query
     * @param query null (no query) or partial query string
     */
    void setQuery(String query) {
        this.query = query;
        loadContacts();
    }

    /**
     * Set the filter for the discipline
     * @param discipline null (all disciplines) or specific discipline name
     */
    void setDisciplineFilter(String discipline) {
        // Repeated spinner callbacks with the same discipline are ignored, so they do not start
        // another load.
        if (isDisciplineChanged(discipline)) {
            disciplineFilter = discipline;
            loadContacts();
        }
    }

    /**
     * Successfully loaded the query.
     * @param items List of all disciplines
     */
    void onDisciplinesLoaded(final List items) {
        view.showDisciplines(items);
        // Contacts are reloaded for the current discipline too, since setDisciplineFilter reloads
        // only when the name differs from the current one.
        loadContacts();
    }

    void onContactClicked(Contact contact) {
        ScreenDestination.ContactDestination destination
                = new ScreenDestination.ContactDestination(contact.id);
        host.showScreen(destination, true);
    }

    /**
     * The query is split on single spaces. A contact is added once for every token it matches, so
     * it can appear more than once. An empty query returns the input list itself.
     */
    private List filterContacts(List contacts, String query) {
        List list = new ArrayList();
        if (!TextUtils.isEmpty(query)) {
            String filter = stripAccents(query);
            String[] tokens = filter.split(" ");
            for (String token : tokens) {
                // A missing name or title matches nothing. Phone numbers are matched as raw
                // substrings, with case and accents left as they are.
                for (Contact contact : (List<Contact>) contacts) {
                    if ((contact.firstName != null && containsIgnoreAccents(token, contact.firstName))
                            || (contact.lastName != null && containsIgnoreAccents(token, contact.lastName))
                            || (contact.phone != null && contact.phone.contains(token))
                            || (contact.phoneAlt != null && contact.phoneAlt.contains(token))
                            || (contact.title != null && containsIgnoreAccents(token, contact.title))) {
                        list.add(contact);
                    }
                }
            }
        } else {
            list = contacts;
        }
        return list;
    }

    // True if b, without accents, contains a, ignoring case
    private static boolean containsIgnoreAccents(String a, String b) {
        return stripAccents(b.toLowerCase()).contains(a.toLowerCase());
    }

    /**
     * NFD splits "é" into "e" plus a combining accent, and the regex removes the accent. Example:
     * "Renée" becomes "Renee".
     */
    private static String stripAccents(String input) {
        return Normalizer.normalize(input, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * A null-safe comparison: null to null counts as unchanged, and null to a name or a name to
     * null counts as changed.
     */
    private boolean isDisciplineChanged(String discipline) {
        boolean changed;
        if (discipline != null) {
            changed = !discipline.equals(disciplineFilter);
        } else {
            changed = disciplineFilter != null;
        }
        return changed;
    }

    private void showContactsResult(List contacts, List gameContacts) {
        publishContacts(contacts, gameContacts);
    }

    /**
     * The team contact list is filtered with the query as it stands now. Game contacts are then
     * fetched and shown together with that list.
     */
    private void loadGameContacts(final long gameId, final List contacts) {
        final List teamContacts = filterContacts(contacts, query);
        new GameContactQuery(gameId).execute(host.getDatabase(), gameContacts
            -> showContactsResult(teamContacts, gameContacts));
    }

    /**
     * This loads in two steps: team contacts for the current discipline filter, then the game's
     * contacts, then the rows are published.
     */
    private void loadContacts() {
        final long gameId = host.getGame().id;
        new ContactQuery(disciplineFilter, gameId).execute(host.getDatabase(),
                contacts -> loadGameContacts(gameId, contacts));
    }

    /**
     * The response is passed to onDisciplinesLoaded, which refreshes the spinner and the list.
     */
    private void loadDisciplines() {
        long gameId = host.getGame().id;
        LocalQuery request = new DisciplineQuery();
        request.addParam(QueryParams.equalTo("discipline_games_id", Long.toString(gameId)));
        request.execute(host.getDatabase(), this::onDisciplinesLoaded);
    }

    /**
     * Stop listening to updates
     */
    public void detach() {
        host.unregisterReceiver(this);
    }

    /**
     * Listen to updates
     */
    public void attach() {
        // The receivers are registered before the sync requests go out, so the broadcasts those
        // requests trigger are not missed.
        host.addReceiver("com.soltevex.teamleader.ACTION_SYNC_CONTACTS", this);
        host.addReceiver("com.soltevex.teamleader.ACTION_SYNC_GAME_CONTACTS", this);

        requestContactSync();
        loadDisciplines();
    }

    private void requestContactSync() {
        host.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_CONTACTS"));
    }

    /**
     * Rows are listed in a fixed order: game contacts first, then team contacts.
     */
    private void publishContacts(List contacts, List gameContacts) {
        List contactRows = new ArrayList();

        // Game contacts are only listed without query and discipline filter
        boolean all = TextUtils.isEmpty(query) && TextUtils.isEmpty(disciplineFilter);

        // Game contact rows get a new Contact carrying only the phone number, so the fragment's
        // call action can read contact.phone the same way for both kinds of row.
        if (all) {
            for (Object item : gameContacts) {
                GameContact gameContact = (GameContact)item;
                ContactRow row = new ContactRow();
                row.title = gameContact.name;
                row.emergency = "emergency".equals(gameContact.type);
                row.contact = new Contact();
                row.contact.phone = gameContact.phoneNumber;
                row.gameContact = gameContact;
                contactRows.add(row);
            }
        }

        // Add contact for each team contact
        for (Object object : contacts) {
            Contact contact = (Contact) object;

            ContactRow contactRow = new ContactRow();
            // Example: "Smith, Ann". A null name part is rendered by format as "null".
            contactRow.title = String.format("%s, %s", contact.lastName, contact.firstName);
            contactRow.subtitle = contact.title;
            contactRow.contact = contact;
            contactRows.add(contactRow);
        }

        // Show the list entries
        view.showItems(contactRows);
    }

    @Override
    public ActionListener getReceiver() {
        return syncReceiver;
    }

    static class ContactRow {
        String title;
        String subtitle;
        Contact contact;
        GameContact gameContact;
        boolean emergency;
    }
}

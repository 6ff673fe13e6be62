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
    private String gameFilter;
    private final ActionListener syncReceiver;

    /**
     * Game Contacts Screen View
     */
    public interface GameContactsView {
        /**
         * Show list of contacts dependent on the query and game filter
         * @param contacts Filtered list of contacts
         */
        void showItems(List contacts);

        /**
         * Show list of games for the game filter
         * @param games List of all games
         */
        void showGames(List games);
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
                    syncGameContacts();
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

    void syncNow() {
        host.disableContactCopy();
    }

    void syncCheckedNow() {
        host.enableContactCopy();
    }

    /**
     * Set the current user query
     * @param query null (no query) or partial query string
     */
    void setQuery(String query) {
        this.query = query;
        loadGames();
    }

    /**
     * Set the filter for the game
     * @param game null (all games) or specific game name
     */
    void setGameFilter(String game) {
        // Repeated spinner callbacks with the same game are ignored, so they do not start another
        // load.
        if (isGameChanged(game)) {
            gameFilter = game;
            loadGames();
        }
    }

    /**
     * Successfully loaded the query.
     * @param items List of all games
     */
    void onGamesLoaded(final List items) {
        view.showGames(items);
        // Contacts are reloaded for the current game too, since setGameFilter reloads only when the
        // name differs from the current one.
        loadGames();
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
    private boolean isGameChanged(String game) {
        boolean changed;
        if (game != null) {
            changed = !game.equals(gameFilter);
        } else {
            changed = gameFilter != null;
        }
        return changed;
    }

    private void showContactsResult(List contacts, List gameContacts) {
        publishContacts(contacts, gameContacts);
    }

    /**
     * The student list is filtered with the query as it stands now. Game contacts are then fetched
     * and shown together with that list.
     */
    private void loadGameContacts(final long gameId, final List contacts) {
        final List studentContacts = filterContacts(contacts, query);
        new GameContactQuery(gameId).execute(host.getDatabase(), gameContacts
            -> showContactsResult(studentContacts, gameContacts));
    }

    /**
     * This loads in two steps: students for the current game filter, then that game's contacts,
     * then the rows are published.
     */
    private void loadGames() {
        final long gameId = host.getGame().id;
        new ContactQuery(gameFilter, gameId).execute(host.getDatabase(),
                contacts -> loadGameContacts(gameId, contacts));
    }

    /**
     * The response is passed to onGamesLoaded, which refreshes the spinner and the list.
     */
    private void syncGameContacts() {
        long gameId = host.getGame().id;
        LocalQuery request = new DisciplineQuery();
        request.addParam(QueryParams.equalTo("discipline_games_id", Long.toString(gameId)));
        request.execute(host.getDatabase(), this::onGamesLoaded);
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
        syncGameContacts();
    }

    private void requestContactSync() {
        host.sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_CONTACTS"));
    }

    /**
     * Rows are listed in a fixed order: game contacts first, then team contacts.
     */
    private void publishContacts(List contacts, List gameContacts) {
        List contactRows = new ArrayList();

        // Game contacts are only listed without query and game filter
        boolean all = TextUtils.isEmpty(query) && TextUtils.isEmpty(gameFilter);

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

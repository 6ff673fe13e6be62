/*
 * Runs the contacts screens end to end through AppHost, with a seed extended in setUp. Three
 * contact-option configs are switched on, a game contact with every channel is added, and the
 * second contact gets an accented first name and an alternate phone. Each test starts signed in on
 * the directory. Helpers open menu items after rebuilding the options menu, run searches through
 * the toolbar's SearchView, take the single activity a tap started, and read the batches the
 * shadow content resolver received for the address book. The tests then check the list, the
 * started intents, toasts, server rows and the local contact table.
 */
package com.soltevex.teamleader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.InputType;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.soltevex.teamleader.AppHost;
import com.soltevex.teamleader.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.events.Action;
import app.model.Contact;

import java.util.List;

/**
 * Jobs 18-20 from Home against the stand-in server: the contacts directory (game and team contacts,
 * discipline filter, search, game-contact actions, copy-to-phone toggle), a contact's detail with
 * its config-switched buttons, and editing one's own contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {
    /**
     * Started fresh in setUp and stopped in tearDown; a test that stops it itself sets it to null
     * so it is not stopped twice.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        JSONObject seed = new JSONObject(AppHost.exampleSeed());
        JSONArray configs = new JSONArray();
        // Each key is prefixed with mod.contacts. and switched on for game 1. Options not listed,
        // such as the messenger button for the main number and the call button for the alternate
        // number, stay off, as the detail test checks.
        String[] keys = {"phone.options.call", "phone.options.sms", "phonealt.options.whatsapp"};
        for (int i = 0; i < keys.length; i++) {
            // Config ids are numbered from 1 in the order of the keys.
            configs.put(new JSONObject().put("gameConfigId", i + 1).put("gameId", 1).put("configKey", "mod.contacts." + keys[i]).put("configValue", "true"));
        }
        seed.put("gameConfigs", configs);
        seed.put("gameContacts", new JSONArray().put(new JSONObject().put("gameContactId", 1).put("gameId", 1)
                .put("name", "Emergency Desk").put("contactType", "emergency").put("phoneNumber", "+33 1 00 00 00 01")
                .put("smsNumber", "+33 6 00 00 00 02").put("whatsappNumber", "+33 6 00 00 00 03").put("email", "desk@example.com")));
        // Contact index 1 gets an accented first name, which the accent-blind search needs, and an
        // alternate phone, which the alternate buttons need.
        seed.getJSONArray("contacts").getJSONObject(1).put("first", "Cora Renée").put("phoneAlt", "555-0199");
        host = AppHost.start(seed.toString());
        host.signIn("lead@example.com", "secret");
        host.tap("Contacts");
        // Drains every activity that sign-in and navigation started, so nextActivity later sees
        // only what a test's own tap starts.
        while (shadowOf(host.application()).getNextStartedActivity() != null) {
            // the start's own requests (notification permission)
        }
    }

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void directoryListsGameAndTeamContactsAndFiltersByDisciplineAndSearch() {
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Emergency Desk", "Adams, Lee", "Head of Delegation", "Bell, Cora Renée")));
        TextView emergency = (TextView) host.find("Emergency Desk");
        // Game contacts are drawn in the highlight colour, which sets them apart from team
        // contacts.
        assertEquals(ContextCompat.getColor(host.activity, R.color.highlight), emergency.getCurrentTextColor());

        Spinner disciplines = host.activity.findViewById(R.id.game_spinner);
        // Position 0 is the unfiltered choice; selecting it again later restores the full list.
        assertEquals("All games", disciplines.getItemAtPosition(0));
        for (int i = 0; i < disciplines.getCount(); i++) {
            // Selects by label rather than by position, so the spinner's order does not matter.
            if ("Fencing".equals(disciplines.getItemAtPosition(i))) disciplines.setSelection(i);
        }
        // settle lets the selection callback and the reload run before the list is read.
        host.settle();
        // Only the team contact in that discipline remains; a discipline filter hides the game
        // contact as well.
        assertTrue(host.shows("Bell, Cora Renée"));
        assertFalse(host.shows("Adams, Lee"));
        assertFalse(host.shows("Emergency Desk"));
        disciplines.setSelection(0);
        host.settle();

        // accents and case are ignored on names and titles; numbers match as typed
        for (String query : new String[] {"renee", "FENCING", "0101"}) {
            // Each query matches only the second contact: by first name without its accent, by
            // title in another case, and by a run of digits from its number.
            search(query);
            assertTrue(query, host.shows("Bell, Cora Renée"));
            assertFalse(query, host.shows("Adams, Lee"));
            assertFalse(query, host.shows("Emergency Desk"));
        }
        SearchView searchView = (SearchView) toolbar().getMenu().findItem(R.id.action_search).getActionView();
        // The search box capitalises each word as it is typed.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                ((TextView) searchView.findViewById(androidx.appcompat.R.id.search_src_text)).getInputType());
        // Collapsing the search view must bring back both game and team contacts.
        toolbar().getMenu().findItem(R.id.action_search).collapseActionView();
        host.settle();
        assertTrue(host.shows("Emergency Desk") && host.shows("Adams, Lee"));
    }

    @Test
    public void aSyncWhileADisciplineIsChosenShowsItsNewContacts() throws Exception {
        Spinner disciplines = host.activity.findViewById(R.id.game_spinner);
        for (int i = 0; i < disciplines.getCount(); i++) {
            if ("Fencing".equals(disciplines.getItemAtPosition(i))) disciplines.setSelection(i);
        }
        host.settle();
        // A new server contact in discipline 12, Fencing, for game 1. It shows up only if the sync
        // reloads the list under the filter that is still chosen.
        host.server.rows("contacts").put(new JSONObject().put("appUserId", 9).put("gameId", 1).put("first", "Dana").put("last", "Cole")
                .put("disciplines", new JSONArray().put(new JSONObject().put("disciplineId", 12).put("gameId", 1).put("disciplineName", "Fencing"))));
        // Sent through the session controller as any screen would send it; the directory must
        // refresh without resetting the spinner.
        host.application().getSessionController().sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_CONTACTS"));
        host.settle();
        assertEquals("Fencing", disciplines.getSelectedItem());
        assertTrue(host.shows("Bell, Cora Renée") && host.shows("Cole, Dana"));
    }

    @Test
    public void gameContactActionsStartTheRightApps() {
        // Each row holds a button label, the expected intent action and the expected data. tel:
        // and smsto: data carry the number URI-encoded, while the messenger link keeps only its
        // digits, e.g. +33 6 00 00 00 03 becomes 33600000003. The e-mail address travels in an
        // extra rather than in the data.
        String[][] expected = {
                {"Call +33 1 00 00 00 01", Intent.ACTION_DIAL, "tel:%2B33%201%2000%2000%2000%2001"},
                {"Text +33 6 00 00 00 02", Intent.ACTION_SENDTO, "smsto:%2B33%206%2000%2000%2000%2002"},
                {"WhatsApp +33 6 00 00 00 03", Intent.ACTION_VIEW, "https://wa.me/33600000003"},
                {"E-mail desk@example.com", Intent.ACTION_SENDTO, "mailto:"}};
        for (String[] action : expected) {
            // Every round starts with the row tap, so each action is reached the same way.
            host.tap("Emergency Desk");
            host.tap(action[0]);
            Intent started = nextActivity();
            assertEquals(action[0], action[1], started.getAction());
            assertEquals(action[0], action[2], started.getDataString());
        }
        // last holds the intent from the final round, the e-mail one.
        assertEquals("desk@example.com", last.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void copyToPhoneContactsToggleAsksThenSwitches() {
        ShadowApplication app = shadowOf(host.application());
        // Both contact permissions are granted up front, before the copy menu is used.
        app.grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        menu(R.id.action_sync);
        // Cancelling the dialog leaves copying off.
        host.tap("Cancel");
        assertFalse(host.application().getSessionController().isContactCopyEnabled());

        menu(R.id.action_sync);
        assertTrue(host.shows("Copy the game contacts into your phone's contacts? Team Leader keeps them up to date."));
        host.tap("Copy");
        assertTrue(host.application().getSessionController().isContactCopyEnabled());
        // While copying is on the sync item is hidden; it comes back once the copies are removed.
        assertFalse(toolbar().getMenu().findItem(R.id.action_sync).isVisible());
        // one batch: the account's earlier copies go, then each listed contact is inserted
        List<ContentProviderOperation> copy = addressBook();
        // The first operation is a delete scoped to the signed-in account's name.
        assertTrue(copy.get(0).isDelete() && copy.get(0).toString().contains("lead@example.com"));
        String copied = copy.toString();
        for (String value : new String[] {"Lee Adams", "555-0100", "Head of Delegation", "Cora Renée Bell", "555-0101",
                "555-0199", "coach@example.com", "Emergency Desk", "+33 1 00 00 00 01", "desk@example.com"}) {
            assertTrue(value, copied.contains(value));
        }
        // The two team contacts plus the game contact make three raw-contact inserts.
        assertEquals(3, copy.stream().filter(op -> op.isInsert() && op.getUri().equals(RawContacts.CONTENT_URI)).count());

        // Removing sends only the account-wide delete, the same one that opened the copy batch.
        menu(R.id.action_cancel_sync);
        host.tap("Remove");
        assertFalse(host.application().getSessionController().isContactCopyEnabled());
        assertTrue(toolbar().getMenu().findItem(R.id.action_sync).isVisible());
        List<ContentProviderOperation> remove = addressBook();
        assertEquals(1, remove.size());
        assertEquals(copy.get(0).toString(), remove.get(0).toString());
    }

    @Test
    public void contactDetailShowsConfiguredButtonsAndStartsTheirApps() {
        host.tap("Bell, Cora Renée");
        // The detail shows the full name in first-last order, while the directory shows it as
        // last, first.
        assertTrue(host.shows("Cora Renée Bell") && host.shows("Fencing Coach") && host.shows("Fencing"));
        // Buttons whose config is off are not shown: there is no messenger button for the main
        // number and no call button for the alternate.
        assertFalse(host.shows("WhatsApp 555-0101"));
        assertFalse(host.shows("Call alternate 555-0199"));
        // Another person's contact has no edit item; the next test shows it on the signed-in
        // user's own contact.
        assertFalse(toolbar().getMenu().findItem(R.id.edit_menu_item).isVisible());

        // The add-to-contacts intent carries no data, only the extras that are checked after the
        // loop.
        String[][] expected = {
                {"Call 555-0101", Intent.ACTION_DIAL, "tel:555-0101"},
                {"Text 555-0101", Intent.ACTION_SENDTO, "smsto:555-0101"},
                {"WhatsApp alternate 555-0199", Intent.ACTION_VIEW, "https://wa.me/5550199"},
                {"coach@example.com", Intent.ACTION_SENDTO, "mailto:"},
                {"Add to phone contacts", ContactsContract.Intents.Insert.ACTION, null}};
        for (String[] action : expected) {
            host.tap(action[0]);
            Intent started = nextActivity();
            assertEquals(action[0], action[1], started.getAction());
            assertEquals(action[0], action[2], started.getDataString());
        }
        // The insert intent carries the full name and puts the alternate number in the secondary
        // phone extra.
        assertEquals("Cora Renée Bell", last.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("555-0199", last.getStringExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE));
    }

    @Test
    public void editingOwnContactUpdatesTheServerAndTheStore() throws Exception {
        host.tap("Adams, Lee");
        assertTrue(toolbar().getMenu().findItem(R.id.edit_menu_item).isVisible());
        menu(R.id.edit_menu_item);
        assertEquals("Head of Delegation", ((TextView) host.activity.findViewById(R.id.contact_phone)).getText().toString());

        // host.type finds a field by its shown text and replaces that text; clearing the first
        // name must make the save fail with a toast.
        host.type("Lee", "");
        menu(R.id.contact_save);
        assertEquals("First and last name are required.", ShadowToast.getTextOfLatestToast());

        // With its text gone, the field is found by its hint instead.
        host.type("First name", "Leona");
        host.type("Head of Delegation", "Chef de Mission");
        menu(R.id.contact_save);
        assertEquals("Contact saved.", ShadowToast.getTextOfLatestToast());
        // Row 0 of the server's contacts is the signed-in user's own record.
        JSONObject row = host.server.rows("contacts").getJSONObject(0);
        assertEquals("Leona", row.getString("first"));
        assertEquals("Chef de Mission", row.getString("title"));
        // back in the directory, whose contacts sync brings the change into the store
        host.activity.onBackPressed();
        host.settle();
        assertTrue(host.shows("Adams, Leona"));
        try (Cursor c = host.application().getContentResolver().query(Contact.contentUri,
                new String[] {"first_name", "title"}, "contact_id = 7 AND contact_games_id = 1", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Leona", c.getString(0));
            assertEquals("Chef de Mission", c.getString(1));
        }
    }

    @Test
    public void searchPassesOverAContactWithoutAFirstName() throws Exception {
        // The server change is made before any sync, so only the next return to the directory
        // picks it up.
        host.server.rows("contacts").getJSONObject(1).remove("first");
        // back in the directory, whose contacts sync stores the contact without its first name
        host.tap("Adams, Lee");
        host.activity.onBackPressed();
        host.settle();
        try (Cursor c = host.application().getContentResolver().query(Contact.contentUri,
                new String[] {"first_name"}, "contact_id = 8 AND contact_games_id = 1", null, null)) {
            assertTrue(c.moveToFirst());
            assertNull(c.getString(0));
        }
        search("adams");
        assertTrue(host.shows("Adams, Lee"));
        // The contact with no first name is passed over without error, and only the matching row
        // is listed.
        assertEquals(1, ((ListView) host.activity.findViewById(R.id.contact_list)).getCount());
    }

    @Test
    public void contactTappedOrLeftBeforeItLoadsDoesNotCrash() throws Exception {
        // The detail screen is up but its contact has not loaded yet, so the fields are empty and
        // the buttons must do nothing.
        openBeforeItLoads("Bell, Cora Renée");
        assertEquals("", ((TextView) host.activity.findViewById(R.id.contact_title_text)).getText().toString());
        host.activity.findViewById(R.id.contact_email_button).performClick();
        host.activity.findViewById(R.id.delete_contact_button).performClick();
        // Neither the e-mail button nor the delete button started anything while the contact was
        // missing.
        assertNull(shadowOf(host.application()).getNextStartedActivity());
        host.settle();
        // Once the main thread runs on, the contact loads and fills the screen.
        assertTrue(host.shows("Cora Renée Bell"));

        // the app is closed before the contact arrives, which then finds its screen gone
        host.activity.onBackPressed();
        host.settle();
        openBeforeItLoads("Bell, Cora Renée");
        // Gives the background load time to finish after the screen is gone; the test passes as
        // long as nothing crashes.
        Thread.sleep(500);
        host.stop();
        // Cleared so tearDown does not stop the host a second time.
        host = null;
    }

    /**
     * The intent nextActivity returned last, kept for tests that check its extras after their
     * loop.
     */
    private Intent last;

    /** Taps a directory row and runs the main thread only until the contact screen is up, before its data arrives. */
    private void openBeforeItLoads(String row) {
        View view = host.find(row);
        ListView list = host.activity.findViewById(R.id.contact_list);
        // Clicks through the list with the row's real position and id, as a touch would.
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs one main-thread task at a time and stops as soon as the contact screen's view
        // exists, leaving its data load pending.
        while (host.activity.findViewById(R.id.contact_email_button) == null) {
            main.runOneTask();
        }
    }

    private Intent nextActivity() {
        last = shadowOf(host.application()).getNextStartedActivity();
        assertTrue(last != null);
        // The tap must have started exactly one activity.
        assertNull(shadowOf(host.application()).getNextStartedActivity());
        return last;
    }

    private List<ContentProviderOperation> addressBook() {
        // Returns the operation batches that the shadow resolver recorded for the contacts
        // authority.
        return shadowOf(host.application().getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
    }

    private Toolbar toolbar() {
        return host.activity.findViewById(R.id.toolbar);
    }

    private void menu(int id) {
        // Rebuilds the options menu first, so item visibility matches the current state before the
        // item is fired.
        host.activity.invalidateOptionsMenu();
        host.settle();
        toolbar().getMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    private void search(String query) {
        // The search item is expanded before its query is set, and false sets the text without
        // submitting it.
        toolbar().getMenu().findItem(R.id.action_search).expandActionView();
        ((SearchView) toolbar().getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        host.settle();
    }
}

/*
 * Starts the whole app through AppHost with its example seed, signs in and taps through screens.
 * It checks recreation during a save, a removed drawer, a picker with no listener, and suggestion
 * filtering that runs on a background thread. Every test runs on a screen 1000dp tall.
 */
package app.movement.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.hootsuite.nachos.NachoTextView;
import com.soltevex.teamleader.AppHost;
import com.soltevex.teamleader.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.model.NotificationDraft;

/**
 * The movement screens' shared pieces in the running app: drawer, picker dialog, suggestions, and
 * the progress dialogs of the contact, notification and movement forms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class MovementUiTest {

    private AppHost app;

    @After
    public void stop() {
        // Only tests that started the app have something to stop; the pure adapter test leaves app
        // null.
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Builds a recipient of type "user" whose value is the text the filters match against.
     */
    private static NotificationDraft.Recipient entry(String value) {
        NotificationDraft.Recipient entry = new NotificationDraft.Recipient();
        entry.type = "user";
        entry.value = value;
        return entry;
    }

    @Test
    public void drawerGoneWhileTheActivityLivesOnLeavesNavigationWorking() throws Exception {
        app = AppHost.start(AppHost.exampleSeed());
        app.signIn("lead@example.com", "secret");
        Fragment drawer = app.activity.getSupportFragmentManager().findFragmentById(R.id.drawer);
        // commitNow removes the drawer at once, before the next tap.
        app.activity.getSupportFragmentManager().beginTransaction().remove(drawer).commitNow();

        // opening a page changes the back stack, which the removed drawer must no longer hear
        app.tap("Events");
        // The visible texts are the failure message, so a failure shows which screen was reached.
        assertTrue(app.texts().toString(), app.activity.getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Test
    public void pickerInAHostWithoutAListenerOpensWithMemberAndDisciplineTabs() throws Exception {
        app = AppHost.start(AppHost.exampleSeed());
        FilterDialogFragment picker = new FilterDialogFragment();
        picker.show(app.activity.getSupportFragmentManager(), "picker");
        // settle lets the dialog's pending fragment work run before its view is read.
        app.settle();

        ViewPager pager = picker.getView().findViewById(R.id.pager);
        // Two pages: the member tab and the discipline tab.
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void suggestionsReplacedWhileFilteringGiveTheMatchesOfTheListFilteringStartedWith() throws Exception {
        List<NotificationDraft.Recipient> first = List.of(entry("Adams, Lee"), entry("Avery, Kim"));
        // A one-slot array lets the predicate refer to the adapter it belongs to.
        SuggestionAdapter[] adapter = new SuggestionAdapter[1];
        // new suggestions load (addAll) while the worker is between two entries
        adapter[0] = new SuggestionAdapter(RuntimeEnvironment.getApplication(), (entry, token) -> {
            if (entry == first.get(0)) {
                // Reaching the first entry loads a new list in the middle of filtering; the result
                // must still come from the list that filtering began with.
                adapter[0].addAll(new ArrayList<>(List.of(entry("Baker, Sam"))));
            }
            // Lower-cased prefix match, so both entries of the first list match "a".
            return entry.value.toLowerCase().startsWith(token);
        });
        adapter[0].addAll(new ArrayList<>(first));

        // -1 marks that onFilterComplete has not run yet.
        int[] count = {-1};
        adapter[0].getFilter().filter("a", new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int c) {
                count[0] = c;
            }
        });
        // Filtering runs on a worker thread; this waits up to 200 rounds of 10 ms, idling the main
        // looper so the result callback gets delivered.
        for (int i = 0; i < 200 && count[0] < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, count[0]);
        // The second result is the second entry of the original list, not the entry added
        // mid-filter.
        assertEquals("Avery, Kim", ((NotificationDraft.Recipient) adapter[0].getItem(1)).value);
    }

    private void signIn() throws Exception {
        app = AppHost.start(AppHost.exampleSeed());
        signedIn();
    }

    private void signedIn() throws Exception {
        app.signIn("lead@example.com", "secret");
        // A prompt may appear after sign-in; it is dismissed when shown so the screens below can
        // be reached.
        if (app.shows("Not now")) {
            app.tap("Not now");
        }
    }

    private void tapMenu(int id) {
        Menu menu = ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu();
        // Asserting that the item is visible and enabled makes the test fail if the screen does
        // not offer it, before the item is performed.
        assertTrue(menu.findItem(id).isVisible() && menu.findItem(id).isEnabled());
        menu.performIdentifierAction(id, 0);
    }

    /** Saves from the menu and turns the device before the answer comes back. */
    private void assertSavingClosesWhenTheScreenIsRecreated(int saveId) {
        tapMenu(saveId);
        // The latest dialog is the progress dialog that the save opened.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The activity is recreated while the save is still pending; the old progress dialog must
        // then be closed.
        app.controller.recreate();
        app.settle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void contactSaveProgressClosesWhenTheScreenIsRecreated() throws Exception {
        signIn();
        app.tap("Contacts");
        app.tap("Adams, Lee");
        tapMenu(R.id.edit_menu_item);
        // Lets the edit form finish opening before the save is tapped.
        app.settle();
        assertSavingClosesWhenTheScreenIsRecreated(R.id.contact_save);
    }

    @Test
    public void notificationSendProgressClosesWhenTheScreenIsRecreated() throws Exception {
        signIn();
        // The notifications badge is found by its description text.
        app.tap(app.activity.getString(R.string.badge_notifications_description));
        // The test opens the form it fills next through this menu item.
        tapMenu(R.id.mark_all_read_item);
        app.settle();
        app.type("Title", "Meet at the gate");
        app.tap("Choose recipients");
        app.tap("Adams, Lee");
        assertSavingClosesWhenTheScreenIsRecreated(R.id.action_save);
    }

    @Test
    public void movementSaveProgressClosesWhenTheScreenIsRecreated() throws Exception {
        signIn();
        app.tap("Team movements");
        app.tap("Rowing");
        app.tap("Add movement");
        app.activity.findViewById(R.id.team_movement_commplete).performClick();
        assertSavingClosesWhenTheScreenIsRecreated(R.id.action_accept_record_team_movement);
    }

    @Test
    public void linkSuggestionsSearchPastAContactWithoutAFirstName() throws Exception {
        app = AppHost.start(AppHost.exampleSeed());
        // Row 1 of the fake server's contacts loses its first name before signing in.
        app.server.rows("contacts").getJSONObject(1).remove("first");
        signedIn();
        app.tap(app.activity.getString(R.string.badge_notifications_description));
        tapMenu(R.id.mark_all_read_item);
        app.settle();

        SuggestionAdapter adapter = (SuggestionAdapter) ((NachoTextView) app.activity.findViewById(R.id.chip_view)).getAdapter();
        int[] count = {-1};
        // "ad" must match exactly one contact; filtering must not stop at the row that has no
        // first name.
        adapter.getFilter().filter("ad", c -> count[0] = c);
        for (int i = 0; i < 200 && count[0] < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, count[0]);
        assertEquals("Adams, Lee", ((NotificationDraft.Recipient) adapter.getItem(0)).value);
    }

    @Test
    public void movementFormTurnedBeforeItsListsAndRecordLoadShowsTheMovement() throws Exception {
        app = AppHost.start(AppHost.exampleSeed());
        // the Rowing movement on the first day, so its list opens straight away
        app.server.rows("team_movements").getJSONObject(0).put("movementDate", "07/01/2025");
        signedIn();
        app.tap("Team movements");
        app.tap("Rowing");

        app.find("Edit").performClick();
        // Runs main-looper tasks one at a time, only until the form view exists, so the lists and
        // the record are still unread when the activity is recreated.
        for (int i = 0; i < 50 && app.activity.findViewById(R.id.team_movement_commplete) == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // the device turns before the lists and the movement are read
        app.controller.recreate();
        app.settle();
        // The recreated activity must still show the edit title.
        assertEquals("Edit team movement", ((TextView) app.controller.get().findViewById(R.id.formTitle)).getText().toString());
    }

    @Test
    public void contactSaveTappedBeforeTheContactLoadsSendsNothing() throws Exception {
        signIn();
        app.tap("Contacts");
        app.tap("Adams, Lee");
        ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.edit_menu_item, 0);
        // The same stepping as above: stop once the name field exists, before the stored contact
        // is loaded.
        for (int i = 0; i < 50 && app.activity.findViewById(R.id.contact_name) == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ((EditText) app.activity.findViewById(R.id.contact_name)).setText("Lee");
        ((EditText) app.activity.findViewById(R.id.contact_surname)).setText("Adams");
        // the form is filled by hand and saved before the stored contact arrives
        assertTrue(shadowOf(app.activity).clickMenuItem(R.id.contact_save));
        // No progress dialog showing means the early save sent nothing.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}

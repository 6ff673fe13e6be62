/*
 * Drives the team-movements screen from a signed-in session and checks both what the screen shows
 * and what the server stores. Setup signs in, dismisses an optional prompt and opens the screen.
 * The helpers then find the resumed day page among the pager's child fragments, walk its visible
 * text views, and tap either a view or the list row that holds it. After each tap, selection,
 * typed value or save, the code calls app.settle() before it reads state. Server rows are read
 * back from app.server tables and matched by a field value.
 */
package com.soltevex.teamleader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.soltevex.teamleader.AppHost;
import com.soltevex.teamleader.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Team movements from Home against the stand-in server (stubs/seed.json: the Summer Games run
 * 7/1-7/14; Rowing has one unexported movement on 7/2, Fencing none): the day pager, the day
 * overview and its export, one discipline's list with its zero-people submit and options, and the
 * movement form.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MovementsTest {

    private AppHost app;

    @Before
    public void openTeamMovements() throws Exception {
        app = AppHost.start(AppHost.exampleSeed());
        app.signIn("lead@example.com", "secret");
        // The prompt is only dismissed when it is shown, so the setup works whether or not it
        // appears.
        if (app.shows("Not now")) {
            app.tap("Not now");
        }
        app.tap("Team movements");
    }

    @After
    public void stop() {
        // JUnit runs @After even when @Before threw, and app is then still null; skipping stop()
        // keeps the original failure visible.
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Looked up again on every call because the container fragment changes as tests move from the
     * overview to a discipline's list or the form.
     */
    private Fragment screen() {
        return app.activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private ViewPager pager() {
        return screen().getView().findViewById(R.id.view_pager);
    }

    /** The day page on show: the pager resumes only its current page. */
    private View page() {
        // If no child fragment is resumed, the AssertionError fails the test at this point with a
        // clear message, rather than as a null view later.
        for (Fragment fragment : screen().getChildFragmentManager().getFragments()) {
            if (fragment.isResumed()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no day page");
    }

    /**
     * Index is zero-based: 0 is "Tue, 7/1" and 1 is Wednesday 7/2, the day that holds the Rowing
     * movement.
     */
    private void showDay(int index) {
        pager().setCurrentItem(index);
        app.settle();
    }

    /**
     * Depth-first, parent before children, skipping any view that isShown() reports hidden,
     * together with its subtree. Every non-empty TextView text is appended to texts in visit
     * order, and the first exact match is returned. Because buttons are TextViews, their labels
     * appear too. The walk stops at a match, so texts then holds only what came before it. A null
     * text never matches, so the whole tree is collected.
     */
    private static View find(View view, String text, List<String> texts) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
            if (text != null && text.contentEquals(((TextView) view).getText())) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, texts);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // A null target makes find visit every shown view, so the list is the page's full text in
        // screen order.
        find(root, null, texts);
        return texts;
    }

    /** Taps the first view with this text on the day page (a list row through its list). */
    private void tapOnPage(String text) {
        // The failure message lists every text on the page, so a renamed label can be seen
        // straight from the test report.
        View view = find(page(), text, new ArrayList<>());
        if (view == null) {
            throw new AssertionError(text + " not in " + texts(page()));
        }
        View row = view;
        // Climbs to the view whose parent is an AdapterView. It stops at the root when there is no
        // list, because the root's parent is not a View.
        while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        // A row text is clicked through the list's item-click path with its adapter position. A
        // view with its own listener, such as a button inside a row, or a view outside any list,
        // gets a plain performClick.
        if (row.getParent() instanceof AdapterView && !view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        app.settle();
    }

    private void select(int spinnerId, String item) {
        Spinner spinner = screen().getView().findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // String.equals is false for a non-String item, so this only finds spinners whose
            // adapter items are the Strings themselves.
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                app.settle();
                return;
            }
        }
        throw new AssertionError(item + " not in the spinner");
    }

    private void type(int fieldId, String text) {
        ((EditText) screen().getView().findViewById(fieldId)).setText(text);
        app.settle();
    }

    private void save() {
        // Asserting the result makes the test fail here when the accept action is not handled,
        // instead of at a later server check.
        assertTrue(shadowOf(app.activity).clickMenuItem(R.id.action_accept_record_team_movement));
        app.settle();
    }

    private List<JSONObject> serverMovements(String key, Object value) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = app.server.rows("team_movements");
        for (int i = 0; i < all.length(); i++) {
            // Compares string forms, so the number 81 matches a stored 81 or "81" alike. Every row
            // in the table must carry the key.
            if (all.getJSONObject(i).opt(key).toString().equals(value.toString())) {
                rows.add(all.getJSONObject(i));
            }
        }
        return rows;
    }

    @Test
    public void pagerShowsOneDayPerGameDayAndOpensADisciplineOnItsDay() {
        assertTrue(app.shows("Team Movements"));
        // 14 pages cover 7/1 through 7/14 inclusive, one per game day.
        assertEquals(14, pager().getAdapter().getCount());
        assertEquals("Tue, 7/1", pager().getAdapter().getPageTitle(0));
        assertEquals("Mon, 7/14", pager().getAdapter().getPageTitle(13));
        // today is outside the games, so the first day shows
        assertEquals(0, pager().getCurrentItem());

        showDay(1);
        tapOnPage("Fencing");
        assertTrue(app.shows("Fencing"));
        // Opening Fencing from Wednesday keeps a 14-day pager on the discipline screen and stays
        // on index 1.
        assertEquals(14, pager().getAdapter().getCount());
        assertEquals(1, pager().getCurrentItem());
        assertTrue(texts(page()).contains("Add movement"));
    }

    @Test
    public void overviewListsEachDisciplinesStateAndExportReachesTheServerAndResyncs() throws Exception {
        // On Tuesday no discipline has a movement, so both are listed after "Missing". On
        // Wednesday, Rowing's unexported movement puts it after "Not submitted", and Fencing stays
        // after "Missing".
        assertEquals(List.of("Submit Tuesday", "Missing", "Fencing", "Rowing"), texts(page()));
        showDay(1);
        assertEquals(List.of("Submit Wednesday", "Not submitted", "Rowing", "Missing", "Fencing"), texts(page()));

        // Taking the count first lets the test require exactly one new toast, however many earlier
        // steps showed.
        int toasts = ShadowToast.shownToastCount();
        tapOnPage("Submit Wednesday");

        // Movement 81 is the seeded Rowing movement on 7/2; submitting the day must stamp it with
        // timeExported on the server.
        assertTrue(serverMovements("teamMovementId", 81).get(0).has("timeExported"));
        assertEquals("Submitted", ShadowToast.getTextOfLatestToast());
        // only Wednesday's page shows the result, not the neighbouring days' pages
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(List.of("Submit Wednesday", "Submitted", "Rowing", "Missing", "Fencing"), texts(page()));
    }

    @Test
    public void tappingTheHeaderRowOpensNothingAndRotatingWhileSubmittingClosesTheDialog() {
        ListView list = page().findViewById(R.id.list_view);
        // Position 0 is the header row. The texts being unchanged shows the item click neither
        // navigated nor changed anything.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        app.settle();
        assertEquals(List.of("Submit Tuesday", "Missing", "Fencing", "Rowing"), texts(page()));

        page().findViewById(R.id.button_submit).performClick();
        Dialog submitting = ShadowDialog.getLatestDialog();
        assertTrue(submitting.isShowing());
        // Recreating the activity while the submit dialog is up must leave that dialog no longer
        // showing.
        app.controller.recreate();
        assertFalse(submitting.isShowing());
    }

    @Test
    public void zeroPeopleSubmitMarksTheDisciplineAsHavingNoMovements() throws Exception {
        showDay(1);
        tapOnPage("Fencing");
        tapOnPage("No movements today");

        // Discipline 12 is Fencing, since Rowing is 11 in the form test. The date is day index 1
        // in the MM/dd/yyyy form the server stores.
        JSONObject row = serverMovements("disciplineId", 12).get(0);
        assertEquals(0, row.getInt("totalNumberPeople"));
        assertEquals("07/02/2025", row.getString("movementDate"));
        assertEquals(List.of("Add movement", "NO MOVEMENTS", "Fencing", "NO MOVEMENTS", "Edit"), texts(page()));

        app.activity.onBackPressed();
        app.settle();
        // Back on the overview, Fencing is now listed after "NO MOVEMENTS" instead of "Missing".
        assertEquals(List.of("Submit Wednesday", "Not submitted", "Rowing", "NO MOVEMENTS", "Fencing"), texts(page()));
    }

    @Test
    public void aMovementSubmittedFromTheFormAppearsInTheList() throws Exception {
        showDay(1);
        tapOnPage("Rowing");
        tapOnPage("Add movement");
        assertTrue(app.shows("New team movement"));

        select(R.id.first_secondary, "Rowing Basin");
        select(R.id.second_secondary, "Detail or landmark");
        type(R.id.detailed_location_landmark, "Team hotel");
        select(R.id.teamMovementTransportMode, "Car");
        // The number typed into the odometer field is what the server stores as totalNumberPeople:
        // 9 here gives 9.
        type(R.id.odometer, "9");
        save();

        assertEquals("Team movement recorded", ShadowToast.getTextOfLatestToast());
        JSONObject row = serverMovements("destination", "Team hotel").get(0);
        assertEquals(11, row.getInt("disciplineId"));
        assertEquals("Rowing Basin", row.getString("village"));
        assertEquals(9, row.getInt("totalNumberPeople"));
        // back on the list, which the resync has reloaded
        List<String> list = texts(page());
        // The new "9 people · Car" row shows next to the seeded "14 people · Bus" one.
        assertTrue(list.toString(), list.containsAll(List.of("Team hotel", "9 people · Car", "14 people · Bus")));
    }

    @Test
    public void editingAMovementUpdatesItAndItsReturnOptionRecordsTheReverseLeg() throws Exception {
        showDay(1);
        tapOnPage("Rowing");
        tapOnPage("Edit");
        assertTrue(app.shows("Edit team movement"));
        type(R.id.odometer, "20");
        save();

        // The edit changes totalNumberPeople to 20 but keeps village. A table still holding one
        // row shows it was an update, not an insert.
        JSONObject row = serverMovements("teamMovementId", 81).get(0);
        assertEquals(20, row.getInt("totalNumberPeople"));
        assertEquals("North Village", row.getString("village"));
        assertEquals(1, app.server.rows("team_movements").length());
        assertTrue(texts(page()).contains("20 people · Bus"));

        tapOnPage("More");
        assertTrue(app.shows("Continue from Rowing Basin"));
        app.tap("Return to North Village");
        assertTrue(app.shows("New team movement"));
        // The return leg swaps the ends: it is stored with village "Rowing Basin" and destination
        // "North Village" and keeps the 20 people, so the table grows to two rows.
        save();

        JSONObject back = serverMovements("destination", "North Village").get(0);
        assertEquals("Rowing Basin", back.getString("village"));
        assertEquals(20, back.getInt("totalNumberPeople"));
        assertEquals(2, app.server.rows("team_movements").length());
    }
}

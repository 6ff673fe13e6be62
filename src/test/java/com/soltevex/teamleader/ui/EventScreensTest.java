/*
 * Exercises the event list and event detail screens through AppHost. The seed gains a second event
 * on the first event's day and a Fencing event on the next day, both copied from the first seeded
 * event. Helpers read the fragment that is shown, render every list row through the adapter, and
 * check a web page's URL against a pattern whose group must be a token listed in the server's
 * sessions. Several tests change server rows and then reopen or resync a screen, because the
 * screens show what the service last stored.
 */
package com.soltevex.teamleader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.soltevex.teamleader.AppHost;
import com.soltevex.teamleader.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.events.Action;

/**
 * The event screens from Home against the stand-in server (stubs/seed.json plus two more events):
 * the list by day and discipline, the detail with its custom fields and resources, and the web
 * pages opened with a handoff token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class EventScreensTest {

  private AppHost app;

  @Before
  public void setUp() throws Exception {
    JSONObject seed = new JSONObject(AppHost.exampleSeed());
    JSONArray events = seed.getJSONArray("events");
    JSONObject heats = events.getJSONObject(0);
    // Copies the first event's JSON so the new event keeps its location and discipline, then
    // empties its custom values so only the first event has any.
    events.put(new JSONObject(heats.toString()).put("eventId", 42).put("title", "Rowing final")
        .put("startTime", "07/02/2025 14:00").put("endTime", "07/02/2025 15:00").put("customValues", new JSONArray()));
    // Also moves this one to the second discipline in the seed's list, which the spinner shows as
    // Fencing.
    events.put(new JSONObject(heats.toString()).put("eventId", 43).put("title", "Fencing pools")
        .put("startTime", "07/03/2025 09:00").put("endTime", "07/03/2025 12:00").put("customValues", new JSONArray())
        .put("disciplines", new JSONArray().put(seed.getJSONArray("disciplines").getJSONObject(1))));
    app = AppHost.start(seed.toString());
    app.signIn("lead@example.com", "secret");
    app.tap("Events");
    // Tapping Events must put the list fragment in the container.
    assertTrue(page() instanceof EventListFragment);
  }

  @After
  public void tearDown() {
    if (app != null) app.stop();
  }

  private Fragment page() {
    // The fragment in the main container, which changes as screens are opened.
    return app.activity.getSupportFragmentManager().findFragmentById(R.id.container);
  }

  private void clickMenu(int id) {
    // clickMenuItem returns false for an item it cannot click, so a missing item fails here.
    assertTrue(shadowOf(app.activity).clickMenuItem(id));
    app.settle();
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /** Each row as "title", or "header|title" when it shows a day header. */
  private List<String> rows() {
    ListView list = page().getView().findViewById(R.id.event_list);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Each row is built from the adapter directly, so rows off screen are included; only a day's
      // first row shows the header.
      View row = list.getAdapter().getView(i, null, list);
      boolean header = row.findViewById(R.id.event_row_day_header).getVisibility() == View.VISIBLE;
      out.add((header ? text(row, R.id.event_row_day_header) + "|" : "") + text(row, R.id.event_row_title));
    }
    return out;
  }

  /** Checks the URL the page viewer loaded, and that its handoff token is a server session. */
  private void assertLoaded(String pattern) throws Exception {
    WebView web = page().getView().findViewById(R.id.fullscreen_content);
    String url = shadowOf(web).getLastLoadedUrl();
    Matcher m = Pattern.compile(pattern).matcher(url);
    // The whole URL must match, and group 1 is the token it carries.
    assertTrue(url, m.matches());
    JSONArray sessions = app.server.rows("sessions");
    for (int i = 0; i < sessions.length(); i++) {
      // The token must be one the server issued, which shows the page was opened with a handoff
      // from a real session.
      if (sessions.getJSONObject(i).getString("token").equals(m.group(1))) return;
    }
    throw new AssertionError("no server session for " + url);
  }

  @Test
  public void listGroupsEventsByDayAndFiltersByDiscipline() {
    assertEquals("Events", text(app.activity.getWindow().getDecorView(), R.id.toolbar_title));
    // Rows follow start time, and the second event on the same day carries no header.
    assertEquals(List.of("Wednesday, July 2|Rowing heats", "Rowing final", "Thursday, July 3|Fencing pools"), rows());
    ListView list = page().getView().findViewById(R.id.event_list);
    View row = list.getAdapter().getView(0, null, list);
    // The colour bar takes its colour from the event's location, drawn fully opaque.
    assertEquals(0xFF1E88E5, ((ColorDrawable) row.findViewById(R.id.event_row_color_bar).getBackground()).getColor());
    assertEquals("Rowing Basin", text(row, R.id.event_row_location));

    Spinner spinner = page().getView().findViewById(R.id.event_discipline_spinner);
    Adapter choices = spinner.getAdapter();
    List<Object> names = new ArrayList<>();
    for (int i = 0; i < choices.getCount(); i++) names.add(choices.getItem(i));
    // The choices are the all-disciplines entry followed by the discipline names in alphabetical
    // order.
    assertEquals(List.of("All disciplines", "Fencing", "Rowing"), names);
    spinner.setSelection(1);
    app.settle();
    assertEquals(List.of("Thursday, July 3|Fencing pools"), rows());
    spinner.setSelection(0);
    app.settle();
    assertEquals(3, rows().size());
  }

  @Test
  public void eventShowsItsFieldsCustomFieldsAndResourcesAfterSyncingThem() throws Exception {
    // These server edits are made before the event is opened; the detail shows them only because
    // opening it syncs the event and its resources.
    app.server.rows("events").getJSONObject(0).put("title", "Rowing heats (moved)").put("virtualMeetingUrl", "https://meet.example/heats");
    app.server.rows("resources").put(new JSONObject().put("resourceId", 53).put("gameId", 1).put("eventId", 41)
        .put("type", "Url").put("title", "Live results").put("sourceUrl", "https://results.example/").put("disciplines", new JSONArray()));
    app.tap("Rowing heats");

    assertTrue(page() instanceof EventFragment);
    View root = page().getView();
    assertEquals("Rowing heats (moved)", text(root, R.id.event_title));
    assertEquals("Rowing", text(root, R.id.event_subtitle));
    assertEquals("Bus at 07:00", text(root, R.id.event_status));
    // The date button shows the day, then the time range with its zone abbreviation.
    assertTrue(text(root, R.id.event_subtitle_button).startsWith("Wednesday, July 2\n10:00 AM - 12:00 PM CEST"));
    ViewGroup sections = root.findViewById(R.id.event_sections);
    // Only custom values with content produce a section; here there is one section with one line.
    assertEquals(1, sections.getChildCount());
    assertEquals("Logistics", text(sections.getChildAt(0), R.id.section_title));
    assertEquals("Team kit", text(sections.getChildAt(0), R.id.line_value));
    // Course map comes from the seed's resources, Live results from the resource just added for
    // event 41.
    assertTrue(app.shows("Course map"));
    assertTrue(app.shows("Live results"));

    app.tap("Join online meeting");
    // The meeting link becomes the data of the activity that was started.
    assertEquals("https://meet.example/heats", shadowOf(app.activity).getNextStartedActivity().getDataString());
    app.tap("Rowing Basin");
    assertTrue(page() instanceof LocationDetailFragment);
  }

  @Test
  public void calendarFeedAndWebPagesOpenWithTheirUrls() throws Exception {
    app.tap("Subscribe to calendar");
    // The calendar feed opens in another app as the server's iCal URL.
    assertEquals("https://api.app.example/api/events/ical/cal71.ics", shadowOf(app.activity).getNextStartedActivity().getDataString());

    clickMenu(R.id.action_create_event);
    // The create page opens in the screen's web view, with a new token in its path and the app
    // redirect after it.
    assertLoaded("https://api.app.example/auth/([-\\w]+)/schedule/create/redirect/app://redirect");

    app.activity.onBackPressed();
    app.settle();
    app.tap("Rowing heats");
    clickMenu(R.id.action_exit);
    // The detail's action_exit item opens event 41's edit page in the same way.
    assertLoaded("https://api.app.example/auth/([-\\w]+)/schedule/41/edit/redirect/app://redirect");
  }

  @Test
  public void aThreeDigitLocationColourShowsTheDefaultColour() throws Exception {
    // A colour of only three digits is not used; the bar falls back to the default colour.
    app.server.rows("locations").getJSONObject(0).put("locColor", "f00");
    // Going back and opening Events again makes the list pick up the changed location colour.
    app.activity.onBackPressed();
    app.settle();
    app.tap("Events");

    ListView list = page().getView().findViewById(R.id.event_list);
    View row = list.getAdapter().getView(0, null, list);
    assertEquals(0xFF888888, ((ColorDrawable) row.findViewById(R.id.event_row_color_bar).getBackground()).getColor());
  }

  /** Opens a web page from the menu and turns the device before the page's session comes back. */
  private void assertProgressClosesWhenTurnedBeforeTheAnswer(int menuId) {
    // Clicks without settling, so the progress dialog is still open when the activity is
    // recreated.
    assertTrue(shadowOf(app.activity).clickMenuItem(menuId));
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    // Recreating the activity plays the part of a turn; the dialog shown by the old activity must
    // be closed.
    app.controller.recreate();
    app.settle();
    assertFalse(progress.isShowing());
  }

  @Test
  public void listProgressClosesWhenTheScreenIsRecreated() {
    assertProgressClosesWhenTurnedBeforeTheAnswer(R.id.action_create_event);
  }

  @Test
  public void eventProgressClosesWhenTheScreenIsRecreated() {
    app.tap("Rowing heats");
    assertProgressClosesWhenTurnedBeforeTheAnswer(R.id.action_exit);
  }

  @Test
  public void aSyncWhileADisciplineIsChosenShowsItsNewEvents() throws Exception {
    Spinner spinner = page().getView().findViewById(R.id.event_discipline_spinner);
    spinner.setSelection(1);
    app.settle();
    assertEquals(List.of("Thursday, July 3|Fencing pools"), rows());

    JSONArray events = app.server.rows("events");
    // Copies the Fencing event one day later, so the new row gets its own day header.
    events.put(new JSONObject(events.getJSONObject(2).toString()).put("eventId", 44).put("title", "Fencing final")
        .put("startTime", "07/04/2025 09:00").put("endTime", "07/04/2025 12:00"));
    app.application().getSessionController().sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_EVENTS"));
    app.settle();
    // The sync keeps the chosen discipline, and the list shows the new event under it.
    assertEquals("Fencing", spinner.getSelectedItem());
    assertEquals(List.of("Thursday, July 3|Fencing pools", "Friday, July 4|Fencing final"), rows());
  }

  /** Taps an event row and runs the main thread only until the event screen is up, before its data arrives. */
  private void openBeforeItLoads(String title) {
    ListView list = page().getView().findViewById(R.id.event_list);
    int position = rows().indexOf(title);
    // Clicks by position and id, with no row view.
    list.performItemClick(null, position, list.getItemIdAtPosition(position));
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Runs tasks one at a time until the event fragment is attached with its view, before its data
    // load returns.
    while (!(page() instanceof EventFragment) || page().getView() == null) {
      main.runOneTask();
    }
  }

  @Test
  public void eventTappedOrLeftBeforeItLoadsDoesNotCrash() throws Exception {
    openBeforeItLoads("Rowing final");
    shadowOf(app.activity).clearNextStartedActivities();
    // Both buttons are pressed while the event is still unloaded, and must neither crash nor start
    // an activity.
    page().getView().findViewById(R.id.event_venue_button).performClick();
    page().getView().findViewById(R.id.event_status_button).performClick();
    assertTrue(page() instanceof EventFragment);
    assertNull(shadowOf(app.activity).getNextStartedActivity());
    app.settle();
    assertEquals("Rowing final", text(page().getView(), R.id.event_title));

    // the app is closed before the event and its resources arrive, which then find the screen gone
    app.activity.onBackPressed();
    app.settle();
    openBeforeItLoads("Rowing final");
    // Lets the background loads run before the host is stopped.
    Thread.sleep(500);
    AppHost closed = app;
    // Cleared before stopping, so tearDown skips the host even if stop throws.
    app = null;
    closed.stop();
    Thread.sleep(500);
    // Runs whatever the loads posted to the main thread after the host stopped; the test passes if
    // none of it crashes.
    shadowOf(Looper.getMainLooper()).idle();
  }
}

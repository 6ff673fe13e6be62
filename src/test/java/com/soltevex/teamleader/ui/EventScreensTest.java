package com.soltevex.teamleader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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

import com.soltevex.teamleader.R;
import com.soltevex.teamleader.service.GamesService;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.action.AuthenticateAction;
import app.events.ServiceDispatcher;
import stubserver.StubServer;

/**
 * The event screens from Home against the stand-in server (stubs/seed.json plus two more events):
 * the list by day and discipline, the detail with its custom fields and resources, and the web
 * pages opened with a handoff token.
 */
@RunWith(RobolectricTestRunner.class)
public class EventScreensTest {

  private Application app;
  private StubServer server;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
    seed.getJSONArray("locations").getJSONObject(0).put("locColor", "1e88e5");
    JSONArray events = seed.getJSONArray("events");
    JSONObject heats = events.getJSONObject(0);
    events.put(new JSONObject(heats.toString()).put("eventId", 42).put("title", "Rowing final")
        .put("startTime", "07/02/2025 14:00").put("endTime", "07/02/2025 15:00").put("customValues", new JSONArray()));
    events.put(new JSONObject(heats.toString()).put("eventId", 43).put("title", "Fencing pools")
        .put("startTime", "07/03/2025 09:00").put("endTime", "07/03/2025 12:00").put("customValues", new JSONArray())
        .put("disciplines", new JSONArray().put(seed.getJSONArray("disciplines").getJSONObject(1))));
    server = StubServer.start(seed.toString());

    // signed in (as the sign-in screen does), then the app starts on Home and opens the event list
    new ServiceDispatcher(app).send(new AuthenticateAction("lead@example.com", "secret").toAction(), GamesService.class);
    settle();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
    click(find(page().getView(), activity.getString(R.string.menu_events)));
    assertTrue(page() instanceof EventListFragment);
  }

  @After
  public void tearDown() {
    if (server != null) server.stop();
  }

  /**
   * Runs the main looper (posted and delayed work), the started services and the background
   * queries until all stay quiet.
   */
  private void settle() throws Exception {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    for (int quiet = 0; quiet < 5; ) {
      main.idleFor(Duration.ofMillis(100));
      Intent next = shadowOf(app).getNextStartedService();
      if (next != null) {
        ServiceController<GamesService> service = Robolectric.buildService(GamesService.class, next).create().startCommand(0, 1);
        for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(10);
        main.idle();
        service.destroy();
        quiet = 0;
      } else {
        Thread.sleep(20);
        quiet = main.isIdle() ? quiet + 1 : 0;
      }
    }
  }

  private Fragment page() {
    return activity.getSupportFragmentManager().findFragmentById(R.id.container);
  }

  private void click(View view) throws Exception {
    assertTrue(view.performClick());
    settle();
  }

  private void clickMenu(int id) throws Exception {
    assertTrue(shadowOf(activity).clickMenuItem(id));
    settle();
  }

  /** The first view showing the text (depth first). */
  private static View find(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found.isClickable() || !(view.isClickable()) ? found : view;
        }
      }
    }
    return null;
  }

  private static String text(View root, int id) {
    return ((TextView) root.findViewById(id)).getText().toString();
  }

  /** Each row as "title" or "header|title" when it shows a day header. */
  private List<String> rows() {
    ListView list = page().getView().findViewById(R.id.event_list);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      View header = row.findViewById(R.id.event_row_day_header);
      out.add((header.getVisibility() == View.VISIBLE ? text(row, R.id.event_row_day_header) + "|" : "") + text(row, R.id.event_row_title));
    }
    return out;
  }

  /** The handoff token in the URL the page viewer loaded, checked against the server's sessions. */
  private String loadedToken(String pattern) throws Exception {
    WebView web = find(page().getView(), WebView.class);
    String url = shadowOf(web).getLastLoadedUrl();
    Matcher m = Pattern.compile(pattern).matcher(url);
    assertTrue(url, m.matches());
    JSONArray sessions = server.rows("sessions");
    for (int i = 0; i < sessions.length(); i++) {
      if (sessions.getJSONObject(i).getString("token").equals(m.group(1))) return m.group(1);
    }
    throw new AssertionError("no server session for " + url);
  }

  private static <T> T find(View view, Class<T> type) {
    if (type.isInstance(view)) return type.cast(view);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  public void listGroupsEventsByDayAndFiltersByDiscipline() throws Exception {
    assertEquals("Events", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    assertEquals(List.of("Wednesday, July 2|Rowing heats", "Rowing final", "Thursday, July 3|Fencing pools"), rows());
    ListView list = page().getView().findViewById(R.id.event_list);
    View row = list.getAdapter().getView(0, null, list);
    assertEquals(0xFF1E88E5, ((ColorDrawable) row.findViewById(R.id.event_row_color_bar).getBackground()).getColor());
    assertEquals("Rowing Basin", text(row, R.id.event_row_location));

    Spinner spinner = page().getView().findViewById(R.id.event_discipline_spinner);
    Adapter choices = spinner.getAdapter();
    List<Object> names = new ArrayList<>();
    for (int i = 0; i < choices.getCount(); i++) names.add(choices.getItem(i));
    assertEquals(List.of("All disciplines", "Fencing", "Rowing"), names);
    spinner.setSelection(1);
    settle();
    assertEquals(List.of("Thursday, July 3|Fencing pools"), rows());
    spinner.setSelection(0);
    settle();
    assertEquals(3, rows().size());
  }

  @Test
  public void eventShowsItsFieldsCustomFieldsAndResourcesAfterSyncingThem() throws Exception {
    server.rows("events").getJSONObject(0).put("title", "Rowing heats (moved)").put("virtualMeetingUrl", "https://meet.example/heats");
    server.rows("resources").put(new JSONObject().put("resourceId", 53).put("gameId", 1).put("eventId", 41)
        .put("type", "Url").put("title", "Live results").put("sourceUrl", "https://results.example/").put("disciplines", new JSONArray()));
    ListView list = page().getView().findViewById(R.id.event_list);
    list.performItemClick(null, 0, 0);
    settle();

    assertTrue(page() instanceof EventFragment);
    View root = page().getView();
    assertEquals("Rowing heats (moved)", text(root, R.id.event_title));
    assertEquals("Rowing", text(root, R.id.event_subtitle));
    assertEquals("Bus at 07:00", text(root, R.id.event_status));
    assertEquals("Rowing Basin", text(root, R.id.event_venue_button));
    assertTrue(text(root, R.id.event_subtitle_button).startsWith("Wednesday, July 2\n10:00 AM - 12:00 PM CEST"));
    ViewGroup sections = root.findViewById(R.id.event_sections);
    assertEquals(1, sections.getChildCount());
    assertEquals("Logistics", text(sections.getChildAt(0), R.id.section_title));
    assertEquals("Team kit", text(sections.getChildAt(0), R.id.line_value));
    assertNotNull(find(root.findViewById(R.id.resource_container), "Course map"));
    assertNotNull(find(root.findViewById(R.id.resource_container), "Live results"));

    click(root.findViewById(R.id.event_status_button));
    assertEquals("https://meet.example/heats", shadowOf(activity).getNextStartedActivity().getDataString());
    click(root.findViewById(R.id.event_venue_button));
    assertTrue(page() instanceof LocationDetailFragment);
  }

  @Test
  public void calendarFeedAndWebPagesOpenWithTheirUrls() throws Exception {
    click(page().getView().findViewById(R.id.event_subscribe_button));
    assertEquals("https://api.app.example/api/events/ical/cal71.ics", shadowOf(activity).getNextStartedActivity().getDataString());

    clickMenu(R.id.action_create_event);
    loadedToken("https://api.app.example/auth/([-\\w]+)/schedule/create/redirect/app://redirect");

    activity.getSessionController().showScreen(new ScreenDestination.CategoryDestination(41), true);
    settle();
    clickMenu(R.id.action_exit);
    loadedToken("https://api.app.example/auth/([-\\w]+)/schedule/41/edit/redirect/app://redirect");
  }
}

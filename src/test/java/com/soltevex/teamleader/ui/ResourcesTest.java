/*
 * Drives the resource screens reached from Home through AppHost, which starts the app against a
 * server seeded from JSON, signs in and taps views by their visible text. setUp replaces the
 * seed's resources with nine rows covering every type and enables the transportation module, so
 * each test begins signed in on Home. Tests then check the list adapter and toolbar title, the
 * intents Robolectric records as started, files written under the app's files folder, and the rows
 * the server received. Started activities and services form one recorded queue, so tests clear it
 * before the step they check and read it in order.
 */
package com.soltevex.teamleader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.soltevex.teamleader.AppHost;
import com.soltevex.teamleader.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.events.Action;
import app.model.Resource;
import app.movement.ui.YoutubeActivity;
import stubserver.StubServer;

/**
 * The resource jobs from Home against the stand-in server: the list by discipline, each type
 * opened, a File cached then opened through the FileProvider, a zip's pages shown, access reported.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ResourcesTest {

  /**
   * Titles of the top-level rows in id order, which resource() also uses as each row's seq;
   * Boathouse is missing because it has a parent, while Bus timetable shows here as well as under
   * Transportation.
   */
  private static final String[] PLAYBOOKS = {"Venues", "Welcome", "Games site", "Warm-up", "Stretching", "Course map", "Team Handbook", "Bus timetable"};
  private final Application app = RuntimeEnvironment.getApplication();
  private AppHost host;

  @Before
  public void setUp() throws Exception {
    // Registers the txt extension so the view intent for the downloaded course map can carry
    // text/plain, which the FileProvider test asserts.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    JSONObject seed = new JSONObject(AppHost.exampleSeed());
    // Enabling this config for game 1 is what puts the Transportation tile on Home; ShellTest
    // shows that tile absent with the plain seed.
    seed.getJSONArray("gameConfigs").put(new JSONObject().put("gameId", 1).put("configKey", "mod.transportation.enabled").put("configValue", "true"));
    // 101 is a Category parenting 108, 105 has a short YouTube link, 106 is featured so it also
    // gets a Home card, and 107 has two pages. Putting null for 108's key removes that key from
    // the JSONObject, and 109's key groups it under Transportation.
    seed.put("resources", new JSONArray()
        .put(resource(101, "Category", "Venues", 11))
        .put(resource(102, "Content", "Welcome", 11).put("contents", "<p>Hello team</p>"))
        .put(resource(103, "External", "Games site", 12).put("contentUrl", "https://example.org/games"))
        .put(resource(104, "Video", "Warm-up", 11).put("contentUrl", "https://media.example.org/warmup.mp4"))
        .put(resource(105, "Video", "Stretching", 11).put("contentUrl", "https://youtu.be/abc123"))
        .put(resource(106, "File", "Course map", 11).put("isFeatured", true).put("sourceUrl", "https://api.app.example/files/course-map.txt"))
        .put(resource(107, "PDF", "Team Handbook", 11).put("contentUrl", "https://api.app.example/content/handbook").put("pageCount", 2)
            .put("pages", new JSONArray().put("<h1>Welcome</h1>").put("<h1>Schedule</h1>")))
        .put(resource(108, "External", "Boathouse", 11).put("parentId", 101).put("key", null))
        .put(resource(109, "External", "Bus timetable", 11).put("key", "transportation")));
    host = AppHost.start(seed.toString());
    host.signIn("lead@example.com", "secret");
  }

  @After
  public void tearDown() {
    // host is null when a test has already stopped everything itself, as the closed-app test does.
    if (host != null) host.stop();
  }

  /**
   * Builds one resource row for game 1 with key "resources", seq equal to the id and a default
   * contentUrl that callers may override. Discipline 11 is named Rowing and any other id Fencing;
   * for example resource(103, ..., 12) is a Fencing row, so Games site alone stays listed once
   * Fencing is chosen.
   */
  private static JSONObject resource(long id, String type, String title, long disciplineId) throws Exception {
    return new JSONObject().put("resourceId", id).put("gameId", 1).put("type", type).put("title", title).put("key", "resources")
        .put("seq", id).put("contentUrl", "https://example.org/" + id)
        .put("disciplines", new JSONArray().put(new JSONObject().put("disciplineId", disciplineId).put("gameId", 1)
            .put("disciplineName", disciplineId == 11 ? "Rowing" : "Fencing").put("isSpecial", false)));
  }

  /**
   * The fragment in the container is the screen last navigated to; the helpers below read their
   * views from it.
   */
  private Fragment screen() {
    return host.activity.getSupportFragmentManager().findFragmentById(R.id.container);
  }

  /** The list screen shows the title and these rows. */
  private void showsList(String title, String... titles) {
    ListView list = screen().getView().findViewById(R.id.list);
    List<String> rows = new ArrayList<>();
    // Titles come from the adapter's items rather than child views, so rows that are not laid out
    // still count.
    for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(((Resource) list.getAdapter().getItem(i)).title);
    assertEquals(List.of(titles), rows);
    assertEquals(title, ((TextView) host.activity.findViewById(R.id.toolbar_title)).getText().toString());
  }

  /** Clicks the list row with this title, without settling. */
  private void click(String title) {
    ListView list = screen().getView().findViewById(R.id.list);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // performItemClick goes straight to the ListView and, unlike host.tap, does not settle, so
      // work started by the click stays pending for the test to interfere with. getChildAt(i)
      // matches position i only while every row is laid out, which the tall h2000dp screen allows.
      if (title.equals(((Resource) list.getAdapter().getItem(i)).title)) list.performItemClick(list.getChildAt(i), i, i);
    }
  }

  private Intent nextStarted() {
    // Pops the oldest recorded started activity, or null when none is left.
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void listsResourcesByDisciplineKeyAndParent() {
    host.tap("Resources");
    showsList("Playbooks", PLAYBOOKS);
    Spinner spinner = screen().getView().findViewById(R.id.spinner);
    // All comes first, then the discipline names; position 1 is Fencing.
    assertEquals(List.of("All", "Fencing", "Rowing"), List.of(spinner.getItemAtPosition(0), spinner.getItemAtPosition(1), spinner.getItemAtPosition(2)));
    spinner.setSelection(1);
    host.settle();
    showsList("Playbooks", "Games site");
    spinner.setSelection(0);
    host.settle();
    showsList("Playbooks", PLAYBOOKS);

    // Opening a Category lists only its children, under the category's own title.
    host.tap("Venues");
    showsList("Venues", "Boathouse");

    // The first back press returns to Playbooks, the second to Home, where the Transportation tile
    // lives.
    host.activity.onBackPressed();
    host.settle();
    host.activity.onBackPressed();
    host.settle();
    host.tap("Transportation");
    showsList("Transportation", "Bus timetable");
  }

  @Test
  public void eachTypeOpensItsViewerAndItsAccessIsReported() throws Exception {
    host.tap("Resources");
    // Drops the activities started on the way to the list so nextStarted returns only those the
    // taps below cause.
    shadowOf(app).clearNextStartedActivities();

    // Content: the wrapper page fetched from the app's base URL, filled and shown as HTML
    host.tap("Welcome");
    Intent content = nextStarted();
    assertEquals(PagingWebContentActivity.class.getName(), content.getComponent().getClassName());
    assertEquals("Welcome", content.getStringExtra("title"));
    // The base tag points relative links at the API, then come the wrapper's heading and the
    // resource's own contents.
    assertEquals("<base href=\"https://api.app.example/\"><h1>Welcome</h1><p>Hello team</p>", content.getStringExtra("html_content"));
    PagingWebContentActivity page = Robolectric.buildActivity(PagingWebContentActivity.class, content).setup().get();
    host.settle();
    WebView web = page.findViewById(R.id.fullscreen_content);
    // The content screen loads that HTML as data with a base URL, not as a URL.
    assertEquals(content.getStringExtra("html_content"), shadowOf(web).getLastLoadDataWithBaseURL().data);

    host.tap("Games site");
    Intent external = nextStarted();
    assertEquals(Intent.ACTION_VIEW, external.getAction());
    // External resources open their contentUrl in whatever handles ACTION_VIEW.
    assertEquals(Uri.parse("https://example.org/games"), external.getData());

    // Video: a plain link plays in the ExoPlayer screen, a YouTube link goes to the YouTube app
    host.tap("Warm-up");
    Intent video = nextStarted();
    assertEquals(ExoVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
    PlayerView player = Robolectric.buildActivity(ExoVideoPlayerActivity.class, video).setup().get().findViewById(R.id.simpleExoPlayerView);
    assertEquals(Uri.parse("https://media.example.org/warmup.mp4"), player.getPlayer().getCurrentMediaItem().playbackProperties.uri);
    // The player is given the contentUrl and starts playing as soon as it is ready.
    assertTrue(player.getPlayer().getPlayWhenReady());
    host.tap("Stretching");
    Intent youtube = nextStarted();
    assertEquals(YoutubeActivity.class.getName(), youtube.getComponent().getClassName());
    Robolectric.buildActivity(YoutubeActivity.class, youtube).setup();
    // On setup YoutubeActivity starts another activity in turn; the short link's id abc123 becomes
    // the v parameter of a watch URL.
    assertEquals(Uri.parse("https://www.youtube.com/watch?v=abc123"), nextStarted().getData());

    // PDF pages: shown from the site at once while the zip is cached, then from the extracted files
    host.tap("Team Handbook");
    // The first open does not wait for the zip: one page URL per pageCount, built as contentUrl
    // plus pg and a five-digit page number, so 2 gives pg00001 and pg00002.
    assertEquals(List.of("https://api.app.example/content/handbook/pg00001.html", "https://api.app.example/content/handbook/pg00002.html"),
        List.of(nextStarted().getStringArrayExtra("urls")));
    // The zip is extracted under files/Resources, in a folder named after the contentUrl's last
    // segment.
    File pages = new File(app.getFilesDir(), "Resources/handbook");
    assertTrue(new File(pages, "pg00002.html").exists());
    host.activity.onBackPressed();
    host.settle();
    host.tap("Resources");
    host.tap("Team Handbook");
    Intent cached = nextStarted();
    // Once extracted, the same tap gives file URLs of the local pages instead of the site's.
    assertEquals("file://" + pages.getAbsolutePath() + "/pg00001.html", cached.getStringArrayExtra("urls")[0]);
    page = Robolectric.buildActivity(PagingWebContentActivity.class, cached).setup().get();
    host.settle();
    ViewPager pager = page.findViewById(R.id.vp_webview);
    assertEquals(2, pager.getAdapter().getCount());
    assertEquals(2, ((Spinner) page.findViewById(R.id.spn_page)).getCount());
    // The first pager page's WebView loaded the first URL passed in.
    assertEquals(cached.getStringArrayExtra("urls")[0], shadowOf((WebView) pager.getChildAt(0).findViewById(R.id.fullscreen_content)).getLastLoadedUrl());

    JSONArray access = host.server.rows("resourceAccess");
    List<Object> reported = new ArrayList<>();
    for (int i = 0; i < access.length(); i++) reported.add(access.getJSONObject(i).get("resourceId"));
    // One access row per open, in order: Content, External, both Videos, and the handbook twice.
    // Opening the Venues category is not among them.
    assertEquals(List.of(102, 103, 104, 105, 107, 107), reported);
  }

  @Test
  public void aFileNotYetCachedIsDownloadedThenOpenedThroughTheFileProvider() throws Exception {
    // Course map is tapped on its Home card, since it is featured, without opening Resources
    // first.
    shadowOf(app).clearNextStartedActivities();
    host.tap("Course map");
    // the waiting dialog went up for the download and came down when the file was opened
    ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertFalse(waiting.isShowing());
    Intent view = nextStarted();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // The URI uses the FileProvider authority with the "resources" path that maps to
    // files/Resources.
    assertEquals(Uri.parse("content://com.soltevex.teamleader.provider.FileProvider/resources/course-map.txt"), view.getData());
    assertEquals("text/plain", view.getType());
    // Without the read grant the receiving app could not open the content URI.
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals("Start at the boathouse, finish at the bridge.",
        new String(Files.readAllBytes(new File(app.getFilesDir(), "Resources/course-map.txt").toPath()), StandardCharsets.UTF_8));

    // with no app to view it, the file's source is shown through the web document viewer
    shadowOf(app).checkActivities(true);
    host.tap("Course map");
    Intent viewer = nextStarted();
    assertEquals(PagingWebContentActivity.class.getName(), viewer.getComponent().getClassName());
    // The fallback embeds the resource's sourceUrl, not its contentUrl, in the web document viewer
    // URL.
    assertEquals("https://docs.google.com/viewer?embedded=true&url=https://api.app.example/files/course-map.txt", viewer.getStringArrayExtra("urls")[0]);
  }

  @Test
  public void turningTheScreenWhileTheListLoadsDropsTheOldScreensLoad() {
    View tile = host.find("Resources");
    while (!tile.isClickable()) tile = (View) tile.getParent();
    tile.performClick();
    // the list screen is shown and starts loading, then the screen turns before the load is back
    for (int i = 0; i < 10 && !(screen() instanceof ResourceListFragment); i++) shadowOf(Looper.getMainLooper()).runOneTask();
    host.controller.recreate();
    host.settle();
    // The recreated screen still ends with the full list, so the old screen's late result does not
    // disturb the new one.
    assertEquals(PLAYBOOKS.length, ((ListView) host.controller.get().findViewById(R.id.list)).getAdapter().getCount());
  }

  @Test
  public void turningTheScreenWhileAFileDownloadsClosesTheWaitingDialog() {
    host.tap("Resources");
    click("Course map");
    ProgressDialog waiting = (ProgressDialog) ShadowDialog.getLatestDialog();
    // click() does not settle, so the download is still running and its dialog up when the
    // activity is recreated.
    assertTrue(waiting.isShowing());
    host.controller.recreate();
    host.settle();
    assertFalse(waiting.isShowing());
  }

  @Test
  public void aSyncWhileADisciplineIsChosenShowsItsNewResources() throws Exception {
    host.tap("Resources");
    Spinner spinner = screen().getView().findViewById(R.id.spinner);
    spinner.setSelection(1);
    host.settle();
    showsList("Playbooks", "Games site");

    // Adds a Fencing row on the server directly, then asks the games service to sync resources, as
    // the app would.
    host.server.rows("resources").put(resource(110, "External", "Fencing rules", 12));
    host.application().getSessionController().sendToGamesService(new Action("com.soltevex.teamleader.ACTION_SYNC_RESOURCES"));
    host.settle();
    // The chosen discipline survives the sync and the list is filtered again with the new row
    // included.
    assertEquals("Fencing", spinner.getSelectedItem());
    showsList("Playbooks", "Games site", "Fencing rules");
  }

  @Test
  public void contentOpenedWhileTheWrapperCouldNotBeFetchedFetchesItOnTheNextOpen() throws Exception {
    host.tap("Resources");
    shadowOf(app).clearNextStartedActivities();
    host.server.stop();
    host.tap("Welcome");
    // With the server down the Content screen still opens, just without the html_content extra.
    assertNull(nextStarted().getStringExtra("html_content"));

    // A fresh server from the example seed is started so the next open can fetch the wrapper; it
    // is stopped in finally even if the assertion fails.
    StubServer again = StubServer.start(AppHost.exampleSeed());
    try {
      host.tap("Welcome");
      assertEquals("<base href=\"https://api.app.example/\"><h1>Welcome</h1><p>Hello team</p>", nextStarted().getStringExtra("html_content"));
    } finally {
      again.stop();
    }
  }

  @Test
  public void contentWhoseWrapperArrivesAfterTheAppIsClosedShowsNothing() {
    host.tap("Resources");
    shadowOf(app).clearNextStartedActivities();
    click("Welcome");
    // the app is closed while the wrapper page is still downloading
    host.controller.pause().stop().destroy();
    host.settle();
    assertNull(nextStarted());
    host.server.stop();
    // The server is stopped here and host cleared, so tearDown skips host.stop for the destroyed
    // activity.
    host = null;
  }

  @Test
  public void aFileWaitingForItsDownloadIsNotOpenedByAnotherOnesDownload() {
    host.tap("Resources");
    shadowOf(app).clearNextStartedActivities();
    click("Team Handbook");
    click("Course map");
    // The handbook's page screen opens at once, before its zip is cached; the map has nothing to
    // open until its download ends.
    assertEquals("Team Handbook", nextStarted().getStringExtra("title"));
    // the handbook's download finishes while the map's is still to come (held back here)
    List<Intent> queued = new ArrayList<>();
    // Drains every recorded service intent, then starts each again except the cache request whose
    // first extra is resource 106, so only the handbook's download runs.
    for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) queued.add(next);
    for (Intent service : queued) {
      if (!("com.soltevex.teamleader.ACTION_CACHE_RESOURCE".equals(service.getAction())
          && "106".equals(service.getStringArrayExtra("app.events.EXTRA_EXTRAS")[0]))) app.startService(service);
    }
    host.settle();
    assertTrue(new File(app.getFilesDir(), "Resources/handbook/pg00001.html").exists());
    // the map is not opened yet (its own download would open it; the FileProvider keeps the first
    // test's files folder, so a second test can't open a file through it)
    assertNull(nextStarted());
    // The map's file was never written, confirming its download was held back.
    assertFalse(new File(app.getFilesDir(), "Resources/course-map.txt").exists());
  }

  @Test
  public void pagesGivenAShareLinkOfferToShareIt() {
    // The fourth argument is the share link; given one, the page screen shows the share action in
    // its options menu.
    Intent pages = PagingWebContentActivity.createUrlsIntent(app, "Team Handbook",
        new String[] {"https://api.app.example/content/handbook/pg00001.html"}, "https://api.app.example/content/handbook");
    PagingWebContentActivity page = Robolectric.buildActivity(PagingWebContentActivity.class, pages).setup().get();
    host.settle();
    MenuItem share = shadowOf(page).getOptionsMenu().findItem(R.id.action_share);
    assertTrue(share.isVisible());
  }
}

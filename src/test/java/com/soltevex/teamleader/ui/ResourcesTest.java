package com.soltevex.teamleader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ui.PlayerView;
import com.soltevex.teamleader.R;
import com.soltevex.teamleader.service.GamesService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.action.AuthenticateAction;
import app.events.ServiceDispatcher;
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

  private Application app;
  private StubServer server;
  private MainActivity activity;

  @Before
  public void setUp() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
    app = RuntimeEnvironment.getApplication();
    JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
    seed.getJSONArray("appConfig").put(new JSONObject().put("configKey", "app.baseurl").put("configValue", "https://api.app.example/"));
    seed.getJSONArray("gameConfigs").put(new JSONObject().put("gameId", 1).put("configKey", "mod.transportation.enabled").put("configValue", "true"));
    seed.getJSONArray("files").put(new JSONObject().put("path", "/wrapper.html").put("content", "<base href=\"{{baseUrl}}\"><h1>{{title}}</h1>{{body}}"));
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
    server = StubServer.start(seed.toString());
  }

  @After
  public void tearDown() {
    if (server != null) server.stop();
  }

  private static JSONObject resource(long id, String type, String title, long disciplineId) throws Exception {
    return new JSONObject().put("resourceId", id).put("gameId", 1).put("type", type).put("title", title).put("key", "resources")
        .put("seq", id).put("contentUrl", "https://example.org/" + id)
        .put("disciplines", new JSONArray().put(new JSONObject().put("disciplineId", disciplineId).put("gameId", 1)
            .put("disciplineName", disciplineId == 11 ? "Rowing" : "Fencing").put("isSpecial", false)));
  }

  /** Runs the services the app started, as Android would, and the main looper, until the condition holds. */
  private void settle(BooleanSupplier until) throws Exception {
    for (int i = 0; i < 1000; i++) {
      Intent intent;
      while ((intent = shadowOf(app).getNextStartedService()) != null) {
        ServiceController<GamesService> service = Robolectric.buildService(GamesService.class, intent).create().startCommand(0, 1);
        for (int j = 0; j < 1000 && !shadowOf(service.get()).isStoppedBySelf(); j++) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (until.getAsBoolean()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out; screen shows " + (activity == null ? "" : texts(activity.getWindow().getDecorView(), new ArrayList<>())));
  }

  /** Signs in with the seed's account and starts the app, which shows Home. */
  private void startAtHome() throws Exception {
    new ServiceDispatcher(app).send(new AuthenticateAction("lead@example.com", "secret").toAction(), GamesService.class);
    settle(() -> true);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle(() -> find(activity.getWindow().getDecorView(), "Course map") != null);
    shadowOf(app).clearNextStartedActivities();
  }

  private static View find(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  private static List<String> texts(View view, List<String> out) {
    if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
    return out;
  }

  /** Taps the clickable view that shows the text (a Home card). */
  private void tap(String text) throws Exception {
    settle(() -> find(activity.getWindow().getDecorView(), text) != null);
    View view = find(activity.getWindow().getDecorView(), text);
    while (!view.isClickable()) view = (View) view.getParent();
    view.performClick();
  }

  private Fragment screen() {
    return activity.getSupportFragmentManager().findFragmentById(R.id.container);
  }

  private ListView list() {
    return screen().getView().findViewById(R.id.list);
  }

  private List<String> rows() {
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list().getAdapter().getCount(); i++) titles.add(((Resource) list().getAdapter().getItem(i)).title);
    return titles;
  }

  /** Waits for the list of the screen with that title to show the rows. */
  private void showsList(String title, String... titles) throws Exception {
    List<String> expected = List.of(titles);
    settle(() -> screen() instanceof ResourceListFragment && screen().getView() != null && rows().equals(expected));
    assertEquals(title, ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
  }

  private void tapRow(String title) throws Exception {
    int position = rows().indexOf(title);
    list().performItemClick(list().getAdapter().getView(position, null, list()), position, position);
  }

  private Intent nextStarted() throws Exception {
    Intent[] next = new Intent[1];
    settle(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
    return next[0];
  }

  @Test
  public void listsResourcesByDisciplineKeyAndParent() throws Exception {
    startAtHome();
    tap("Resources");
    showsList("Playbooks", "Venues", "Welcome", "Games site", "Warm-up", "Stretching", "Course map", "Team Handbook", "Bus timetable");
    Spinner spinner = screen().getView().findViewById(R.id.spinner);
    assertEquals(3, spinner.getCount());
    assertEquals("Fencing", spinner.getItemAtPosition(1));
    spinner.setSelection(1);
    showsList("Playbooks", "Games site");
    spinner.setSelection(0);
    showsList("Playbooks", "Venues", "Welcome", "Games site", "Warm-up", "Stretching", "Course map", "Team Handbook", "Bus timetable");

    tapRow("Venues");
    showsList("Venues", "Boathouse");

    activity.onBackPressed();
    activity.onBackPressed();
    settle(() -> find(activity.getWindow().getDecorView(), "Transportation") != null);
    tap("Transportation");
    showsList("Transportation", "Bus timetable");
  }

  @Test
  public void eachTypeOpensItsViewerAndItsAccessIsReported() throws Exception {
    startAtHome();
    tap("Resources");
    showsList("Playbooks", "Venues", "Welcome", "Games site", "Warm-up", "Stretching", "Course map", "Team Handbook", "Bus timetable");

    // Content: the wrapper page fetched from the app's base URL, filled and shown as HTML
    tapRow("Welcome");
    Intent content = nextStarted();
    assertEquals(PagingWebContentActivity.class.getName(), content.getComponent().getClassName());
    assertEquals("Welcome", content.getStringExtra("title"));
    assertEquals("<base href=\"https://api.app.example/\"><h1>Welcome</h1><p>Hello team</p>", content.getStringExtra("html_content"));
    PagingWebContentActivity page = Robolectric.buildActivity(PagingWebContentActivity.class, content).setup().get();
    settle(() -> true);
    WebView web = page.findViewById(R.id.fullscreen_content);
    assertEquals(content.getStringExtra("html_content"), shadowOf(web).getLastLoadDataWithBaseURL().data);

    tapRow("Games site");
    Intent external = nextStarted();
    assertEquals(Intent.ACTION_VIEW, external.getAction());
    assertEquals(Uri.parse("https://example.org/games"), external.getData());

    // Video: a plain link plays in the ExoPlayer screen, a YouTube link goes to the YouTube app
    tapRow("Warm-up");
    Intent video = nextStarted();
    assertEquals(ExoVideoPlayerActivity.class.getName(), video.getComponent().getClassName());
    ExoVideoPlayerActivity player = Robolectric.buildActivity(ExoVideoPlayerActivity.class, video).setup().get();
    PlayerView playerView = player.findViewById(R.id.simpleExoPlayerView);
    assertEquals(Uri.parse("https://media.example.org/warmup.mp4"), playerView.getPlayer().getCurrentMediaItem().playbackProperties.uri);
    assertTrue(playerView.getPlayer().getPlayWhenReady());
    player.finish();
    tapRow("Stretching");
    Intent youtube = nextStarted();
    assertEquals(YoutubeActivity.class.getName(), youtube.getComponent().getClassName());
    Robolectric.buildActivity(YoutubeActivity.class, youtube).setup();
    assertEquals(Uri.parse("https://www.youtube.com/watch?v=abc123"), nextStarted().getData());

    // PDF pages: shown from the site at once while the zip is cached, then from the extracted files
    tapRow("Team Handbook");
    String[] urls = nextStarted().getStringArrayExtra("urls");
    assertEquals(List.of("https://api.app.example/content/handbook/pg00001.html", "https://api.app.example/content/handbook/pg00002.html"), List.of(urls));
    File pages = new File(app.getFilesDir(), "Resources/handbook");
    settle(() -> new File(pages, "pg00002.html").exists());
    activity.onBackPressed();
    tap("Resources");
    showsList("Playbooks", "Venues", "Welcome", "Games site", "Warm-up", "Stretching", "Course map", "Team Handbook", "Bus timetable");
    tapRow("Team Handbook");
    Intent cached = nextStarted();
    assertEquals("file://" + pages.getAbsolutePath() + "/pg00001.html", cached.getStringArrayExtra("urls")[0]);
    page = Robolectric.buildActivity(PagingWebContentActivity.class, cached).setup().get();
    settle(() -> true);
    ViewPager pager = page.findViewById(R.id.vp_webview);
    assertEquals(2, pager.getAdapter().getCount());
    assertEquals(2, ((Spinner) page.findViewById(R.id.spn_page)).getCount());
    assertEquals(cached.getStringArrayExtra("urls")[0], shadowOf((WebView) pager.getChildAt(0).findViewById(R.id.fullscreen_content)).getLastLoadedUrl());

    JSONArray access = server.rows("resourceAccess");
    settle(() -> access.length() == 6);
    List<Object> reported = new ArrayList<>();
    for (int i = 0; i < 6; i++) reported.add(access.getJSONObject(i).get("resourceId"));
    assertEquals(List.of(102, 103, 104, 105, 107, 107), reported);
  }

  @Test
  public void aFileNotYetCachedIsDownloadedThenOpenedThroughTheFileProvider() throws Exception {
    startAtHome();
    tap("Course map");
    shadowOf(Looper.getMainLooper()).idle();
    Dialog waiting = ShadowDialog.getLatestDialog();
    assertTrue(waiting.isShowing());
    Intent view = nextStarted();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse("content://com.soltevex.teamleader.provider.FileProvider/resources/course-map.txt"), view.getData());
    assertEquals("text/plain", view.getType());
    assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertFalse(waiting.isShowing());
    assertEquals("Start at the boathouse, finish at the bridge.",
        new String(Files.readAllBytes(new File(app.getFilesDir(), "Resources/course-map.txt").toPath()), StandardCharsets.UTF_8));

    // with no app to view it, the file's source is shown through the web document viewer
    shadowOf(app).checkActivities(true);
    tap("Course map");
    Intent viewer = nextStarted();
    assertEquals(PagingWebContentActivity.class.getName(), viewer.getComponent().getClassName());
    assertEquals("https://docs.google.com/viewer?embedded=true&url=https://api.app.example/files/course-map.txt", viewer.getStringArrayExtra("urls")[0]);
  }
}

/*
 * Drives the games background service directly in Robolectric. Each test builds an action, hands
 * it to ServiceDispatcher, starts the GamesService that results and waits for it to stop itself.
 * It then checks the stub server's rows, the local content provider's tables and the actions that
 * were broadcast. A fresh server is started from stubs/seed.json before every test, and several
 * tests edit its rows in place to force a path. Most tests call signIn first, because later
 * actions rely on the session it stores; the token tests then overwrite that stored token so the
 * service must sign in again.
 */
package com.soltevex.teamleader.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.soltevex.teamleader.provider.GamesContentProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import app.action.ActionStatus;
import app.action.AuthenticateAction;
import app.action.CacheResourceAction;
import app.action.SyncEventAction;
import app.api.SessionStore;
import app.events.Action;
import app.events.BroadcastHub;
import app.events.ServiceDispatcher;
import app.model.NotificationDraft;
import prefs.ContextPrefs;
import stubserver.StubServer;

/**
 * The GamesService paths that no screen test reaches, each action built as its sender builds it
 * and run by the started service against the stand-in server (seeded with stubs/seed.json): the
 * rows it writes, what it broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesServiceTest {

  /**
   * Prefix of every action name the service answers to; each test appends the bare job name to it.
   */
  private static final String P = "com.soltevex.teamleader.";
  private Application app;
  private StubServer server;
  /**
   * Broadcasts caught by recorder during one run; run clears it first and returns a copy, so a
   * later run never changes an earlier result.
   */
  private final List<Action> heard = new ArrayList<>();
  private final BroadcastHub.BroadcastListener recorder = () -> heard::add;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // The seed is read from a path relative to the working directory, so the tests must run from
    // the module root; every test gets a server with unedited rows.
    server = StubServer.start(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
  }

  @After
  public void tearDown() {
    // The hub is shared across tests through getDefault, so the recorder is removed here to keep
    // one test's broadcasts out of the next test's list.
    BroadcastHub.getDefault().unsubscribe(recorder);
    // Null when a test has already stopped the server to run without any network.
    if (server != null) server.stop();
  }

  /** Sends the action as the screens do, runs the GamesService it starts; returns its broadcasts. */
  private List<Action> run(Action action) throws Exception {
    // Listens for the action's own answer plus the logout and team-movement broadcasts, so a
    // forced logout after a failed re-login is heard too.
    for (String name : new String[] {action.getName(), P + "ACTION_LOGOUT", P + "ACTION_SYNC_TEAM_MOVEMENTS"}) {
      BroadcastHub.getDefault().subscribe(name, recorder);
    }
    heard.clear();
    // In Robolectric the dispatcher only records a start request; the next statement takes that
    // intent and builds the service from it, so the action reaches onStartCommand exactly as a
    // screen sends it.
    new ServiceDispatcher(app).send(action, GamesService.class);
    ServiceController<GamesService> service = Robolectric
        .buildService(GamesService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    // Polls for up to about ten seconds (1000 × 10 ms) until the service stops itself, because its
    // work runs off the main thread.
    for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(10);
    // Runs the tasks posted to the main looper, so broadcasts delivered through it reach the
    // recorder before the list is copied.
    shadowOf(Looper.getMainLooper()).idle();
    service.destroy();
    return new ArrayList<>(heard);
  }

  /** Runs the action, expects its one fully successful result and returns the result's extras. */
  private String[] ok(Action action) throws Exception {
    List<Action> got = run(action);
    // Exactly one broadcast is expected; a second one, such as a logout, fails here with the
    // action name as the message.
    assertEquals(action.getName(), 1, got.size());
    ActionStatus status = new ActionStatus(got.get(0));
    // Full success needs all three flags: the network was reached, authentication passed and the
    // action itself was accepted.
    assertTrue(action.getName(), status.isNetworkSuccess() && status.isAuthSuccess() && status.isActionSuccess());
    return got.get(0).getExtras();
  }

  /**
   * Signs in with the seeded account; through ok, the test fails unless the login fully succeeds.
   */
  private void signIn() throws Exception {
    ok(new AuthenticateAction("lead@example.com", "secret").toAction());
  }

  private SessionStore session() {
    // Builds a new store over the app's preferences on every call, so reads see what the service
    // wrote during the last run.
    return new SessionStore(new ContextPrefs(app));
  }

  /** The column's values in the table, sorted, joined with commas. */
  private String col(String table, String column) {
    List<String> out = new ArrayList<>();
    // Ordering by the column itself gives a stable order to compare against; an empty table yields
    // an empty string.
    try (Cursor c = app.getContentResolver().query(GamesContentProvider.buildContentUri(table), new String[] {column}, null, null, column)) {
      while (c.moveToNext()) out.add(c.getString(0));
    }
    return String.join(",", out);
  }

  /**
   * Returns a live row of the stub server, so a test that edits the returned object changes what
   * the server answers next.
   */
  private JSONObject serverRow(String name, String key, Object value) throws Exception {
    JSONArray rows = server.rows(name);
    for (int i = 0; i < rows.length(); i++) {
      // Compares through toString, so a numeric id matches the same id given as an int or as a
      // string, e.g. 41 and "41"; the first match wins, and no match returns null.
      if (rows.getJSONObject(i).opt(key).toString().equals(value.toString())) return rows.getJSONObject(i);
    }
    return null;
  }

  private void expireSessionToken() {
    // Writes directly into the default preferences file, so the next request carries a token the
    // server turns down and the service has to sign in again.
    app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putString("session_token", "expired").commit();
  }

  @Test
  public void eventsAreCreatedChangedAndDeletedOnTheServerAndLocally() throws Exception {
    signIn();
    // An event id of 0 asks for a new event, and the last value lists two discipline ids. The
    // server stores these as two disciplines and the local store as two link rows.
    ok(new Action(P + "ACTION_MODIFY_EVENT", "0", "1751443200000", "1751450400000", "Team meeting", "31", null, "Bring kit", "Europe/Paris", "11,12"));
    JSONObject created = serverRow("events", "title", "Team meeting");
    assertEquals(31, created.getLong("locationId"));
    assertEquals(2, created.getJSONArray("disciplines").length());
    assertEquals("Team meeting", col("events", "event_title"));
    // Both link rows point at the new event, which is why the same id appears twice in the sorted
    // list.
    assertEquals(created.getString("eventId") + "," + created.getString("eventId"), col("event_disciplines", "event_discipline_event_id"));
    // Sending the created id edits that event in place; cutting the list to one discipline must
    // leave only one link row.
    ok(new Action(P + "ACTION_MODIFY_EVENT", created.getString("eventId"), "1751443200000", "1751450400000", "Team meeting moved", "31", null, "Bring kit", "Europe/Paris", "12"));
    assertEquals("Team meeting moved", serverRow("events", "eventId", created.getLong("eventId")).getString("title"));
    assertNull(serverRow("events", "title", "Team meeting"));
    assertEquals("Team meeting moved", col("events", "event_title"));
    assertEquals(created.getString("eventId"), col("event_disciplines", "event_discipline_event_id"));

    // Syncs seeded event 41 first, so it exists locally before it is deleted.
    ok(new SyncEventAction(41).toAction());
    ok(new Action(P + "ACTION_DELETE_EVENT", "41"));
    assertNull(serverRow("events", "eventId", 41));
    // Only the edited event's title is left, so the delete also removed event 41's local row.
    assertEquals("Team meeting moved", col("events", "event_title"));
  }

  @Test
  public void customFieldsSyncReplacesTheGamesFields() throws Exception {
    signIn();
    // Drops the second field of the first fieldset on the server, so the sync must remove local
    // fields as well as add them, leaving one prompt.
    server.rows("customFieldsets").getJSONObject(0).getJSONArray("customFields").remove(1);
    ok(new Action(P + "ACTION_SYNC_CUSTOM_FIELDS"));
    assertEquals("Dress code", col("custom_fields", "custom_field_prompt"));
  }

  @Test
  public void aMessageWithNoRecipientsFailsWithTheServersAnswer() throws Exception {
    signIn();
    NotificationDraft message = new NotificationDraft();
    message.message = "Kit check at 8";
    NotificationDraft.Recipient nobody = new NotificationDraft.Recipient();
    nobody.type = "discipline";
    // An id the test expects to match no recipient on the server.
    nobody.id = 99;
    message.recipients.add(nobody);
    // The network call succeeds but the action fails, and the server's message is passed back as
    // the result extra.
    ActionStatus none = new ActionStatus(run(new NotificationRequest(message).toSendNotificationEvent()).get(0));
    assertTrue(none.isNetworkSuccess() && !none.isActionSuccess());
    assertEquals("No recipients.", none.getExtra());
  }

  @Test
  public void expiredTokenLogsInAgainAndAFailedLoginLogsOut() throws Exception {
    signIn();
    expireSessionToken();
    // The sync still succeeds with the token expired, so the service signed in again and retried.
    ok(new Action(P + "ACTION_SYNC_LOCATIONS"));
    assertEquals("Rowing Basin", col("locations", "location_name"));

    // Changing the password on the server makes the automatic re-login fail.
    serverRow("accounts", "appUserId", 7).put("password", "changed");
    // A notification sync and a location sync must both handle a failed re-login the same way.
    for (String job : new String[] {"ACTION_SYNC_NOTIFICATIONS", "ACTION_SYNC_LOCATIONS"}) {
      expireSessionToken();
      List<Action> got = run(new Action(P + job));
      // Two broadcasts arrive: first the failed result, then the logout.
      assertEquals(job, 2, got.size());
      ActionStatus status = new ActionStatus(got.get(0));
      assertFalse(status.isAuthSuccess());
      assertEquals(P + "ACTION_LOGOUT", got.get(1).getName());
      assertFalse(session().isLoggedIn());
      // The logout also empties the local tables, here the locations.
      assertEquals("", col("locations", "location_name"));
      // Restores the password, signs in and refills the locations so the next pass starts from the
      // same state, then breaks the password again.
      serverRow("accounts", "appUserId", 7).put("password", "secret");
      signIn();
      ok(new Action(P + "ACTION_SYNC_LOCATIONS"));
      serverRow("accounts", "appUserId", 7).put("password", "changed");
    }

    // no server at all: a network failure, not a logout
    server.stop();
    server = null;
    List<Action> offline = run(new Action(P + "ACTION_SYNC_LOCATIONS"));
    assertEquals(1, offline.size());
    ActionStatus status = new ActionStatus(offline.get(0));
    // The result marks only the network as failed; authentication counts as passed, and no logout
    // follows.
    assertTrue(status.isAuthSuccess() && !status.isNetworkSuccess());
    assertEquals("Rowing Basin", col("locations", "location_name"));
  }

  @Test
  public void aReLoginThatFailsOnTheServerKeepsTheStoredSignIn() throws Exception {
    signIn();
    expireSessionToken();
    JSONObject account = serverRow("accounts", "appUserId", 7);
    // Removing the user id makes the re-login fail on the server side rather than on the password,
    // and that must not sign the user out.
    account.remove("appUserId");
    List<Action> got = run(new Action(P + "ACTION_SYNC_LOCATIONS"));
    // Only the failed result is broadcast, with no logout after it.
    assertEquals(1, got.size());
    assertTrue(session().isLoggedIn());
    // Putting the id back lets the next sync sign in again and succeed.
    account.put("appUserId", 7);
    ok(new Action(P + "ACTION_SYNC_LOCATIONS"));
    assertEquals("Rowing Basin", col("locations", "location_name"));
  }

  @Test
  public void aSessionChangeIsStoredOnlyWhenTheServerConfirmsIt() throws Exception {
    signIn();
    // The first argument sets the games id. A 0 there keeps the current one, as the next call
    // shows by changing only the viewed user.
    ok(new ModifySessionRequest(2, 0).toModifySessionEvent());
    assertEquals(2, session().getGamesId());
    ok(new ModifySessionRequest(0, 7).toModifySessionEvent());
    assertEquals(2, session().getGamesId());
    assertEquals(7, session().getViewAppUserId());

    server.stop();
    server = null;
    // With the server gone both changes fail, and neither the games id nor the viewed user changes
    // locally.
    run(new ModifySessionRequest(1, 0).toModifySessionEvent());
    run(new ModifySessionRequest(0, 0).toModifySessionEvent());
    assertEquals(2, session().getGamesId());
    assertEquals(7, session().getViewAppUserId());
  }

  @Test
  public void aContactSyncTheServerFailsIsNoSuccess() throws Exception {
    signIn();
    // Adds an entry that is not an object to the server's contacts, which the test expects to turn
    // the sync into a failed action.
    server.rows("contacts").put("not a contact");
    ActionStatus status = new ActionStatus(run(new Action(P + "ACTION_SYNC_CONTACTS")).get(0));
    assertFalse(status.isActionSuccess());
  }

  @Test
  public void aResourceSyncTheServerFailsIsNoSuccess() throws Exception {
    signIn();
    server.rows("resources").put("not a resource");
    ActionStatus status = new ActionStatus(run(new Action(P + "ACTION_SYNC_RESOURCES")).get(0));
    assertFalse(status.isActionSuccess());
  }

  @Test
  public void aResourceNotStoredLocallyIsFetchedWithoutACacheRow() throws Exception {
    // Reports external storage as mounted in the shadow environment before the resource is
    // fetched.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    signIn();
    ok(new CacheResourceAction(51).toAction());
    // The fetch succeeds, yet no cache row is written for resource 51.
    assertEquals("", col("resource_caches", "resource_cache_resource_id"));
  }
}

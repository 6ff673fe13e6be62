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

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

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
import app.action.DeleteSurveyResponseAction;
import app.action.ExportTeamMovementsAction;
import app.action.RegisterDeviceAction;
import app.action.SubmitTeamMovementAction;
import app.action.SyncEventAction;
import app.action.SyncEventResourcesAction;
import app.action.UpdateContactAction;
import app.api.ApiService;
import app.api.AuthClient;
import app.api.LocationsRequest;
import app.api.ResponseStatus;
import app.api.SessionStore;
import app.events.Action;
import app.events.BroadcastHub;
import app.events.ServiceDispatcher;
import app.files.ContextFileStore;
import app.model.Contact;
import app.model.Location2;
import app.model.Section;
import app.model.TeamMovement;
import data.ContentStore;
import net.jalvovia.HttpClient;
import prefs.ContextPrefs;
import stubserver.StubServer;

/**
 * Each GamesService job as its sender builds the action, run by the started service against the
 * stand-in server (seeded with stubs/seed.json): the rows it writes, the files it caches, what it
 * broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class GamesServiceTest {

  private static final String P = "com.soltevex.teamleader.";
  private Application app;
  private StubServer server;
  private final List<Action> heard = new ArrayList<>();
  private final BroadcastHub.BroadcastListener recorder = () -> heard::add;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = StubServer.start(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
  }

  @After
  public void tearDown() {
    BroadcastHub.getDefault().registerListener(recorder);
    if (server != null) server.stop();
  }

  /** Sends the action as the screens do, runs the GamesService it starts; returns its broadcasts. */
  private List<Action> run(Action action) throws Exception {
    for (String name : new String[] {action.getName(), P + "ACTION_LOGOUT", P + "ACTION_SYNC_TEAM_MOVEMENTS"}) {
      BroadcastHub.getDefault().subscribe(name, recorder);
    }
    heard.clear();
    new ServiceDispatcher(app).send(action, GamesService.class);
    ServiceController<GamesService> service = Robolectric
        .buildService(GamesService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(10);
    shadowOf(Looper.getMainLooper()).idle();
    service.destroy();
    return new ArrayList<>(heard);
  }

  /** Runs the action, expects its one fully successful result and returns the result's extras. */
  private String[] ok(Action action) throws Exception {
    List<Action> got = run(action);
    assertEquals(action.getName(), 1, got.size());
    ActionStatus status = new ActionStatus(got.get(0));
    assertTrue(action.getName(), status.isNetworkSuccess() && status.isAuthSuccess() && status.isActionSuccess());
    return got.get(0).getExtras();
  }

  private void signIn() throws Exception {
    ok(new AuthenticateAction("lead@example.com", "secret").toAction());
  }

  private SessionStore session() {
    return new SessionStore(new ContextPrefs(app));
  }

  /** The column's values in the table, sorted, joined with commas. */
  private String col(String table, String column) {
    List<String> out = new ArrayList<>();
    try (Cursor c = app.getContentResolver().query(GamesContentProvider.buildContentUri(table), new String[] {column}, null, null, column)) {
      while (c.moveToNext()) out.add(c.getString(0));
    }
    return String.join(",", out);
  }

  private JSONObject serverRow(String name, String key, Object value) throws Exception {
    JSONArray rows = server.rows(name);
    for (int i = 0; i < rows.length(); i++) {
      if (rows.getJSONObject(i).opt(key).toString().equals(value.toString())) return rows.getJSONObject(i);
    }
    return null;
  }

  private void expireSessionToken() {
    app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit().putString("session_token", "expired").commit();
  }

  @Test
  public void signInStoresTheSessionAndRunsDeviceContactsUserAndGameSyncs() throws Exception {
    session().setRegistrationToken("push-1");
    String[] extras = ok(new AuthenticateAction("lead@example.com", "secret").toAction());

    assertEquals("lead@example.com", extras[0]);
    assertTrue(session().isLoggedIn());
    assertEquals(7, session().getUserId());
    assertEquals(1, session().getGamesId());
    assertEquals("push-1", serverRow("devices", "appUserId", 7).getString("registration_token"));
    assertEquals("1,2", col("games", "games_id"));
    assertEquals("Cora,Lee", col("contacts", "first_name"));
    assertEquals("11,12", col("disciplines", "discipline_id"));
    assertEquals("7", col("app_users", "app_user_id"));
    assertEquals("71,72", col("user_games", "user_game_id"));
    assertEquals("711", col("user_disciplines", "user_discipline_id"));
    assertEquals("Dress code,Meeting point", col("custom_fields", "custom_field_prompt"));
    assertEquals("EVENT", col("custom_fieldsets", "custom_fieldset_context_code"));

    List<Action> failed = run(new AuthenticateAction("lead@example.com", "wrong").toAction());
    assertEquals(1, failed.size());
    ActionStatus status = new ActionStatus(failed.get(0));
    assertTrue(status.isNetworkSuccess());
    assertFalse(status.isAuthSuccess() || status.isActionSuccess());
    assertEquals("Invalid email or password.", status.getExtra());
    assertFalse(session().isLoggedIn());
  }

  @Test
  public void eachListSyncReplacesItsRowsWithTheServers() throws Exception {
    signIn();
    server.rows("games").remove(1);
    serverRow("events", "eventId", 41).put("title", "Rowing finals");
    String[][] jobs = {
        {"ACTION_SYNC_GAMES", "games", "games_name", "Summer Games"},
        {"ACTION_SYNC_CONTACTS", "contact_disciplines", "contact_discipline_discipline_id", "11,12"},
        {"ACTION_SYNC_GAME_CONTACTS", "game_contacts", "game_contact_name", "Medical Centre"},
        {"ACTION_SYNC_GAMES_CONFIG", "games_config", "games_config_key", "mod.dispatch.enabled,mod.teammovements.enabled"},
        {"ACTION_SYNC_APP_CONFIGS", "app_configs", "app_config_value", "62,https://api.app.example/"},
        {"ACTION_SYNC_TEAM_MOVEMENTS", "team_movements", "village", "North Village"},
        {"ACTION_SYNC_TRANSPORTATION_MODES", "transportation_modes", "transportation_mode_name", "Bus,Car"},
        {"ACTION_SYNC_NOTIFICATIONS", "notifications", "message", "Accreditation opens at 9:00"},
        {"ACTION_SYNC_LOCATIONS", "location_disciplines", "location_discipline_discipline_id", "11"},
        {"ACTION_SYNC_EVENTS", "custom_field_values", "custom_field_value_values", "[\"Team kit\"]"},
        {"ACTION_SYNC_RESOURCES", "resource_disciplines", "resource_discipline_resource_id", "51,51,52"},
        {"ACTION_SYNC_SURVEYS", "surveys", "survey_title", "Daily check-in"},
        {"ACTION_SYNC_SURVEY_RESPONSES", "survey_responses", "survey_response_token", "r62"},
        {"ACTION_SYNC_CUSTOM_FIELDS", "custom_fields", "custom_field_id", "101,102"},
    };
    for (String[] job : jobs) {
      ok(new Action(P + job[0]));
      assertEquals(job[0], job[3], col(job[1], job[2]));
    }
    assertEquals("Rowing finals", col("events", "event_title"));
    assertEquals("Course map,Team Handbook", col("resources", "resource_title"));

    serverRow("events", "eventId", 41).put("title", "Rowing repechage");
    serverRow("resources", "resourceId", 52).put("title", "Course map v2");
    ok(new SyncEventAction(41).toAction());
    ok(new SyncEventResourcesAction(41).toAction());
    assertEquals("Rowing repechage", col("events", "event_title"));
    assertEquals("11", col("event_disciplines", "event_discipline_discipline_id"));
    assertEquals("Course map v2,Team Handbook", col("resources", "resource_title"));
  }

  @Test
  public void changesAreSentToTheServerAndMirroredLocally() throws Exception {
    signIn();
    TeamMovement movement = new TeamMovement();
    movement.movementDate = new GregorianCalendar(2025, 6, 3, 12, 0).getTime();
    movement.departVillageTime = movement.departDestinationTime = new Date();
    movement.disciplineId = 12;
    movement.village = "South Village";
    movement.destination = "Fencing Hall";
    movement.totalPeople = 5;
    ok(new SubmitTeamMovementAction(movement).toAction());
    assertEquals("07/03/2025", serverRow("team_movements", "village", "South Village").getString("movementDate"));
    movement.id = 81;
    movement.village = "East Village";
    ok(new SubmitTeamMovementAction(movement).toAction());
    assertEquals("East Village", serverRow("team_movements", "teamMovementId", 81).getString("village"));

    // the export is followed by the team movement sync, whose result comes first
    List<Action> export = run(new ExportTeamMovementsAction(new GregorianCalendar(2025, 6, 2, 12, 0).getTime()).toAction());
    assertEquals(P + "ACTION_SYNC_TEAM_MOVEMENTS", export.get(0).getName());
    assertEquals(P + "ACTION_EXPORT_TEAM_MOVEMENTS", export.get(1).getName());
    assertTrue(new ActionStatus(export.get(1)).isActionSuccess());
    assertTrue(serverRow("team_movements", "teamMovementId", 81).has("timeExported"));
    assertEquals("East Village,South Village", col("team_movements", "village"));

    ok(new Action(P + "ACTION_SET_ALL_NOTIFICATIONS_READ"));
    assertEquals("read", serverRow("notifications", "notificationId", 91).getString("status"));

    ok(new Action(P + "ACTION_MODIFY_EVENT", "0", "1751443200000", "1751450400000", "Team meeting", "31", null, "Bring kit", "Europe/Paris", "11,12"));
    JSONObject created = serverRow("events", "title", "Team meeting");
    assertEquals(31, created.getLong("locationId"));
    assertEquals(2, created.getJSONArray("disciplines").length());
    assertEquals("Team meeting", col("events", "event_title"));
    assertEquals(created.getString("eventId") + "," + created.getString("eventId"), col("event_disciplines", "event_discipline_event_id"));
    ok(new Action(P + "ACTION_MODIFY_EVENT", created.getString("eventId"), "1751443200000", "1751450400000", "Team meeting moved", "31", null, "Bring kit", "Europe/Paris", "12"));
    assertEquals("Team meeting moved", serverRow("events", "eventId", created.getLong("eventId")).getString("title"));
    assertNull(serverRow("events", "title", "Team meeting"));
    assertEquals("Team meeting moved", col("events", "event_title"));
    assertEquals(created.getString("eventId"), col("event_disciplines", "event_discipline_event_id"));

    ok(new SyncEventAction(41).toAction());
    ok(new Action(P + "ACTION_DELETE_EVENT", "41"));
    assertNull(serverRow("events", "eventId", 41));
    assertEquals("Team meeting moved", col("events", "event_title"));

    Contact contact = new Contact();
    contact.id = 8;
    contact.firstName = "Corinne";
    contact.lastName = "Bell";
    ok(new UpdateContactAction(contact).toAction());
    assertEquals("Corinne", serverRow("contacts", "appUserId", 8).getString("first"));
    assertTrue(col("contacts", "first_name").contains("Corinne"));

    ok(new Action(P + "ACTION_SYNC_SURVEY_RESPONSES"));
    ok(new DeleteSurveyResponseAction(62).toAction());
    assertEquals(0, server.rows("surveyResponses").length());
    assertEquals("", col("survey_responses", "survey_response_id"));
  }

  @Test
  public void sessionHandoffAndMessagesReachTheServer() throws Exception {
    signIn();
    String[] switched = ok(new ModifySessionRequest(2, 0).toModifySessionEvent());
    assertEquals("2", switched[0]);
    assertEquals(2, session().getGamesId());
    assertEquals(2, serverRow("sessions", "appUserId", 7).getLong("gameId"));
    assertTrue(col("user_disciplines", "user_discipline_id").contains("721"));
    ok(new ModifySessionRequest(1, 0).toModifySessionEvent());

    String token = ok(new HandoffSessionIntents().createSession())[0];
    assertTrue(token.length() > 0);
    assertEquals(7, serverRow("sessions", "token", token).getLong("appUserId"));

    Location2 place = new Location2();
    place.address = "1 Quai du Lac";
    place.latitude = 48.8;
    place.longitude = 2.45;
    ok(new DispatchRequest(place).toSendDispatchEvent());
    assertEquals(48.8, serverRow("dispatchRequests", "address", "1 Quai du Lac").getDouble("latitude"), 1e-9);

    Section message = new Section();
    message.title = "Kit check at 8";
    Section.Entry fencing = new Section.Entry();
    fencing.label = "discipline";
    fencing.id = 12;
    message.items.add(fencing);
    ok(new NotificationRequest(message).toSendNotificationEvent());
    assertEquals(8, serverRow("notifications", "message", "Kit check at 8").getLong("toUserId"));
    fencing.id = 99;
    ActionStatus none = new ActionStatus(run(new NotificationRequest(message).toSendNotificationEvent()).get(0));
    assertTrue(none.isNetworkSuccess() && !none.isActionSuccess());
    assertEquals("No recipients.", none.getExtra());

    ok(new RegisterDeviceAction("push-2").toAction());
    assertEquals(7, serverRow("devices", "registration_token", "push-2").getLong("appUserId"));

    ok(new Action(P + "ACTION_SYNC_RESOURCES"));
    ok(new ResourceAccessReport(51).toReportResourceAccessEvent());
    assertEquals(1, server.rows("resourceAccess").length());
    assertTrue(col("resources", "resource_last_access").matches("0,\\d{13}"));
  }

  @Test
  public void resourcesAreCachedAsFileOrPagesAndLogoutRemovesEverything() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    session().setRegistrationToken("push-1");
    signIn();
    ok(new Action(P + "ACTION_SYNC_RESOURCES"));
    ok(new CacheResourceAction(52).toAction());
    ok(new CacheResourceAction(51).toAction());
    File resources = new File(app.getFilesDir(), "Resources");
    assertEquals("Start at the boathouse, finish at the bridge.",
        new String(Files.readAllBytes(new File(resources, "course-map.txt").toPath()), StandardCharsets.UTF_8));
    assertTrue(new File(resources, "handbook/pg00002.html").exists());
    assertEquals("course-map.txt,handbook", col("resource_caches", "resource_cache_local_file_path"));
    ActionStatus unknown = new ActionStatus(run(new CacheResourceAction(99).toAction()).get(0));
    assertFalse(unknown.isNetworkSuccess() || unknown.isActionSuccess());
    assertEquals("51,52", col("resource_caches", "resource_cache_resource_id"));

    List<Action> logout = run(new Action(P + "ACTION_LOGOUT"));
    assertEquals(1, logout.size());
    assertEquals(0, logout.get(0).getExtras().length);
    assertEquals(0, server.rows("devices").length());
    assertFalse(resources.exists());
    assertFalse(session().isLoggedIn());
    assertEquals("push-1", session().getRegistrationToken());
    for (String table : new String[] {"games", "contacts", "resources", "resource_caches", "user_games", "app_users"}) {
      assertEquals(table, "", col(table, "rowid"));
    }
  }

  @Test
  public void expiredTokenLogsInAgainAndAFailedLoginLogsOut() throws Exception {
    signIn();
    expireSessionToken();
    ok(new Action(P + "ACTION_SYNC_LOCATIONS"));
    assertEquals("Rowing Basin", col("locations", "location_name"));

    serverRow("accounts", "appUserId", 7).put("password", "changed");
    for (String job : new String[] {"ACTION_SYNC_NOTIFICATIONS", "ACTION_SYNC_LOCATIONS"}) {
      expireSessionToken();
      List<Action> got = run(new Action(P + job));
      assertEquals(job, 2, got.size());
      ActionStatus status = new ActionStatus(got.get(0));
      assertFalse(status.isAuthSuccess());
      assertEquals(P + "ACTION_LOGOUT", got.get(1).getName());
      assertFalse(session().isLoggedIn());
      assertEquals("", col("locations", "location_name"));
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
    assertTrue(status.isAuthSuccess() && !status.isNetworkSuccess());
    assertEquals("Rowing Basin", col("locations", "location_name"));
  }

  @Test
  public void apiServiceLoginAndAListRequestFillTheProvider() throws Exception {
    SessionStore session = session();
    ContentStore store = new ContentStore(app.getContentResolver());
    ApiService api = new ApiService(new HttpClient(), session, store, new ContextFileStore(app),
        new AuthClient("teamleader", Locale.US, 0));

    // without a session token or stored credentials the 401 ends as a failed request, not a logout
    ResponseStatus anonymous = api.execute(new LocationsRequest(store, session));
    assertFalse(anonymous.succeeded);
    assertTrue(anonymous.authenticated);

    assertTrue(api.login("lead@example.com", "secret").authenticated);
    ResponseStatus status = api.execute(new LocationsRequest(store, session));
    assertTrue(status.succeeded && status.hasData);
    assertEquals("Rowing Basin", col("locations", "location_name"));
    assertEquals("Summer Games,Winter Games", col("games", "games_name"));
  }
}

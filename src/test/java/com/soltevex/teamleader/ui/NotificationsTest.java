package com.soltevex.teamleader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.inputmethod.CompletionInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.messaging.RemoteMessage;
import com.hootsuite.nachos.NachoTextView;
import com.soltevex.teamleader.R;
import com.soltevex.teamleader.fcm.GamesFirebaseMessagingService;
import com.soltevex.teamleader.service.GamesService;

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
import org.robolectric.shadows.ShadowToast;

import app.action.AuthenticateAction;
import app.api.SessionStore;
import app.events.ServiceDispatcher;
import app.movement.ui.LinkEditorFragment;
import prefs.ContextPrefs;
import stubserver.StubServer;

/**
 * The notifications jobs from the app's start against the stand-in server: the list, mark all
 * read, compose and send, a push received and tapped, a new push token.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

  private static final String NID = "com.soltevex.teamleader.EXTRA_NOTIFICATION_ID";
  private Application app;
  private StubServer server;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8));
    seed.getJSONArray("notifications").put(new JSONObject().put("notificationId", 93).put("gameId", 1).put("toUserId", 7)
        .put("timeSent", "07/01/2025 08:00").put("message", "Buses leave at 7").put("status", "unread"));
    server = StubServer.start(seed.toString());
  }

  @After
  public void tearDown() {
    if (server != null) server.stop();
  }

  private void runServices() throws Exception {
    for (int round = 0; round < 50; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(app).getNextStartedService();
      if (next == null) return;
      if (!GamesService.class.getName().equals(next.getComponent().getClassName())) continue;
      ServiceController<GamesService> service = Robolectric.buildService(GamesService.class, next).create().startCommand(0, 1);
      for (int i = 0; i < 1000 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
      service.destroy();
    }
  }

  private void signIn() throws Exception {
    new ServiceDispatcher(app).send(new AuthenticateAction("lead@example.com", "secret").toAction(), GamesService.class);
    runServices();
  }

  private MainActivity start(Intent intent) throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    runServices();
    return activity;
  }

  private Fragment shown(MainActivity activity) {
    return activity.getSupportFragmentManager().findFragmentById(R.id.container);
  }

  private void tapMenu(MainActivity activity, int id) throws Exception {
    Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    assertTrue(menu.findItem(id).isVisible() && menu.findItem(id).isEnabled());
    menu.performIdentifierAction(id, 0);
    runServices();
  }

  private List<String> messages(MainActivity activity) {
    ListView list = shown(activity).getView().findViewById(R.id.list_view);
    List<String> out = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((app.model.Notification) list.getAdapter().getItem(i)).message);
    return out;
  }

  private List<JSONObject> serverNotifications(String message) throws Exception {
    JSONArray rows = server.rows("notifications");
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; i < rows.length(); i++) {
      if (rows.getJSONObject(i).optString("message").equals(message)) out.add(rows.getJSONObject(i));
    }
    return out;
  }

  @Test
  public void homeBadgeOpensTheSyncedListNewestFirstAndMarksAllRead() throws Exception {
    signIn();
    MainActivity activity = start(new Intent(app, MainActivity.class));
    assertTrue(shown(activity) instanceof HomeFragment);
    tapMenu(activity, R.id.menu_notifications);

    assertTrue(shown(activity) instanceof NotificationsFragment);
    assertEquals(List.of("Buses leave at 7", "Accreditation opens at 9:00"), messages(activity));
    assertEquals("read", serverNotifications("Buses leave at 7").get(0).getString("status"));
    assertEquals("read", serverNotifications("Accreditation opens at 9:00").get(0).getString("status"));
    assertEquals("unread", serverNotifications("Fencing kit check tomorrow").get(0).getString("status"));
  }

  @Test
  public void composeWithTwoRecipientsSendsToBoth() throws Exception {
    signIn();
    MainActivity activity = start(new Intent(app, MainActivity.class).putExtra(NID, 93));
    tapMenu(activity, R.id.mark_all_read_item);
    LinkEditorFragment editor = (LinkEditorFragment) shown(activity);

    ((EditText) editor.getView().findViewById(R.id.et_nach_filter)).setText("Meet at the gate");
    // one recipient from the picker's members tab
    editor.getView().findViewById(R.id.btn_browse).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    DialogFragment picker = (DialogFragment) editor.getChildFragmentManager().findFragmentByTag("picker");
    ListView members = (ListView) ((ViewPager) picker.getView().findViewById(R.id.pager)).getChildAt(0);
    members.performItemClick(null, 0, 0);
    shadowOf(Looper.getMainLooper()).idle();
    // one from the chips' suggestions: type, then commit the first match (Robolectric keeps the
    // window's visibility GONE, so the view does not open its list by itself after filtering)
    NachoTextView chips = editor.getView().findViewById(R.id.chip_view);
    chips.append("fen");
    for (int i = 0; i < 100 && chips.getAdapter().getCount() != 1; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    chips.showDropDown();
    chips.onCommitCompletion(new CompletionInfo(0, 0, null));
    assertEquals(2, chips.getAllChips().size());

    tapMenu(activity, R.id.action_save);
    assertEquals(app.getString(R.string.movement_saved_toast), ShadowToast.getTextOfLatestToast());
    List<JSONObject> sent = serverNotifications("Meet at the gate");
    assertEquals(2, sent.size());
    assertEquals("7,8", sent.get(0).getLong("toUserId") + "," + sent.get(1).getLong("toUserId"));
  }

  @Test
  public void pushWithATitlePostsANotificationThatOpensNotificationsAndOneWithoutPostsNone() throws Exception {
    signIn();
    GamesFirebaseMessagingService fcm = Robolectric.buildService(GamesFirebaseMessagingService.class).create().get();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Bundle untitled = new Bundle();
    untitled.putString("gcm.notification.body", "No title");
    fcm.onMessageReceived(new RemoteMessage(untitled));
    assertEquals(0, shadowOf(manager).size());

    Bundle push = new Bundle();
    push.putString("gcm.notification.title", "Schedule");
    push.putString("gcm.notification.body", "Buses leave at 7");
    push.putString("nid", "93");
    fcm.onMessageReceived(new RemoteMessage(push));
    Notification posted = shadowOf(manager).getNotification(0);
    Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
    assertEquals(93, tap.getIntExtra(NID, 0));

    MainActivity activity = start(tap);
    assertTrue(shown(activity) instanceof NotificationsFragment);
  }

  @Test
  public void newTokenIsStoredAndRegisteredOnlyWhenLoggedIn() throws Exception {
    GamesFirebaseMessagingService fcm = Robolectric.buildService(GamesFirebaseMessagingService.class).create().get();
    SessionStore settings = new SessionStore(new ContextPrefs(app));
    fcm.t("token-1");
    assertEquals("token-1", settings.getRegistrationToken());
    assertNull(shadowOf(app).getNextStartedService());

    signIn();
    fcm.t("token-2");
    assertEquals("token-2", settings.getRegistrationToken());
    assertEquals("com.soltevex.teamleader.ACTION_REGISTER_DEVICE", shadowOf(app).peekNextStartedService().getAction());
    runServices();
    JSONArray devices = server.rows("devices");
    assertEquals("token-2", devices.getJSONObject(devices.length() - 1).getString("registration_token"));
  }
}

/*
 * Checks the notification features against the server tables. Each test starts from the example
 * seed plus one extra delivered notification (id 93, to user 7) and a messaging service created
 * directly through Robolectric. Screen steps go through the host's text taps and the toolbar menu,
 * and results are read back from server rows. Push handling is tested by calling the service's
 * onMessageReceived and onNewToken directly, then inspecting the shadowed NotificationManager and
 * started services.
 */
package com.soltevex.teamleader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.inputmethod.CompletionInfo;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;
import com.hootsuite.nachos.NachoTextView;
import com.soltevex.teamleader.AppHost;
import com.soltevex.teamleader.R;
import com.soltevex.teamleader.fcm.GamesFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.api.SessionStore;
import app.movement.ui.LinkEditorFragment;
import prefs.ContextPrefs;

/**
 * The notifications jobs from the app's start against the stand-in server: the list and mark all
 * read, compose and send, a push received and tapped, a new push token.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class NotificationsTest {

  private AppHost app;
  private GamesFirebaseMessagingService fcm;

  @Before
  public void start() throws Exception {
    // The extra row is added to the parsed seed before start, so the server holds it from the
    // beginning. With it, the badge on Home reads 2.
    JSONObject seed = new JSONObject(AppHost.exampleSeed());
    seed.getJSONArray("notifications").put(new JSONObject().put("notificationId", 93).put("gameId", 1).put("toUserId", 7)
        .put("timeSent", "07/01/2025 08:00").put("message", "Buses leave at 7").put("status", "delivered"));
    app = AppHost.start(seed.toString());
    // create() runs the service's onCreate. The service is not driven by any message delivery, so
    // tests call its callbacks themselves.
    fcm = Robolectric.buildService(GamesFirebaseMessagingService.class).create().get();
  }

  @After
  public void stop() {
    app.stop();
  }

  private Fragment shown(MainActivity activity) {
    return activity.getSupportFragmentManager().findFragmentById(R.id.container);
  }

  private void tapMenu(int id) {
    Menu menu = ((Toolbar) app.activity.findViewById(R.id.toolbar)).getMenu();
    // Requiring the item to be visible and enabled checks that the action is offered to the user,
    // not merely that it exists in the menu.
    assertTrue(menu.findItem(id).isVisible() && menu.findItem(id).isEnabled());
    menu.performIdentifierAction(id, 0);
    app.settle();
  }

  private List<JSONObject> serverNotifications(String message) throws Exception {
    JSONArray rows = app.server.rows("notifications");
    List<JSONObject> out = new ArrayList<>();
    for (int i = 0; i < rows.length(); i++) {
      // Exact match on the message. optString yields "" for a row without one, so such rows never
      // match.
      if (rows.getJSONObject(i).optString("message").equals(message)) out.add(rows.getJSONObject(i));
    }
    return out;
  }

  @Test
  public void homeBadgeOpensTheSyncedListNewestFirstAndMarksAllRead() throws Exception {
    app.signIn("lead@example.com", "secret");
    assertEquals("2", ((TextView) app.find(app.activity.getString(R.string.badge_notifications_description))).getText().toString());
    app.tap(app.activity.getString(R.string.badge_notifications_description));

    assertTrue(shown(app.activity) instanceof NotificationsFragment);
    List<String> texts = app.texts();
    // indexOf >= 0 makes sure the new message is listed at all, since a missing item's -1 would
    // otherwise pass the ordering check.
    assertTrue(texts.toString(), texts.indexOf("Buses leave at 7") >= 0
        && texts.indexOf("Buses leave at 7") < texts.indexOf("Accreditation opens at 9:00"));
    assertEquals("read", serverNotifications("Buses leave at 7").get(0).getString("status"));
    assertEquals("read", serverNotifications("Accreditation opens at 9:00").get(0).getString("status"));
    // Only the two listed rows become read; this third seeded row stays delivered.
    assertEquals("delivered", serverNotifications("Fencing kit check tomorrow").get(0).getString("status"));
  }

  @Test
  public void composeWithTwoRecipientsSendsToBoth() throws Exception {
    app.signIn("lead@example.com", "secret");
    app.tap(app.activity.getString(R.string.badge_notifications_description));
    // The toolbar action with id mark_all_read_item is the one that opens the composer, a
    // LinkEditorFragment.
    tapMenu(R.id.mark_all_read_item);
    assertTrue(shown(app.activity) instanceof LinkEditorFragment);

    app.type("Title", "Meet at the gate");
    app.tap("Choose recipients");
    app.tap("Adams, Lee");
    // the second from the chips' suggestions: type, then commit the first match (Robolectric keeps
    // the window's visibility GONE, so the view does not open its list by itself after filtering)
    NachoTextView chips = app.activity.findViewById(R.id.chip_view);
    chips.append("fen");
    // Filtering finishes off the main thread. The loop waits up to about one second (100 rounds of
    // 10 ms plus a main-looper idle) for exactly one suggestion. If that never happens, the
    // chip-count assertion below fails.
    for (int i = 0; i < 100 && chips.getAdapter().getCount() != 1; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    chips.showDropDown();
    // Committing completion position 0 turns the first, and only, suggestion into a chip.
    chips.onCommitCompletion(new CompletionInfo(0, 0, null));
    assertEquals(2, chips.getAllChips().size());

    tapMenu(R.id.action_save);
    assertEquals("Notification sent", ShadowToast.getTextOfLatestToast());
    List<JSONObject> sent = serverNotifications("Meet at the gate");
    assertEquals(2, sent.size());
    // Ids are joined in server row order, so the two recipients must be stored as user 7 then user
    // 8.
    assertEquals("7,8", sent.get(0).getLong("toUserId") + "," + sent.get(1).getLong("toUserId"));
  }

  @Test
  public void pushWithATitlePostsANotificationThatOpensNotificationsAndOneWithoutPostsNone() throws Exception {
    app.signIn("lead@example.com", "secret");
    NotificationManager manager = (NotificationManager) app.activity.getSystemService(Context.NOTIFICATION_SERVICE);
    Bundle untitled = new Bundle();
    untitled.putString("gcm.notification.body", "No title");
    // A message with a body but no title must post nothing, hence the empty manager.
    fcm.onMessageReceived(new RemoteMessage(untitled));
    assertEquals(0, shadowOf(manager).size());

    Bundle push = new Bundle();
    push.putString("gcm.notification.title", "Schedule");
    push.putString("gcm.notification.body", "Buses leave at 7");
    push.putString("nid", "93");
    fcm.onMessageReceived(new RemoteMessage(push));
    Notification posted = shadowOf(manager).getNotification(0);
    assertEquals("Schedule", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
    assertEquals("Buses leave at 7", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
    Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
    // The "nid" data value "93" comes back as an int extra on the content intent, so a tap can
    // open that notification.
    assertEquals(93, tap.getIntExtra("com.soltevex.teamleader.EXTRA_NOTIFICATION_ID", 0));

    // A second activity is launched with the tap intent and torn down by hand at the end, because
    // app.stop() only handles the host's own activity.
    ActivityController<MainActivity> opened = Robolectric.buildActivity(MainActivity.class, tap).setup();
    app.settle();
    assertTrue(shown(opened.get()) instanceof NotificationsFragment);
    opened.pause().stop().destroy();
  }

  @Test
  public void newTokenIsStoredAndRegisteredOnlyWhenLoggedIn() throws Exception {
    SessionStore settings = new SessionStore(new ContextPrefs(app.activity));
    fcm.onNewToken("token-1");
    // The token is stored even when signed out, but no registration service is started then.
    assertEquals("token-1", settings.getRegistrationToken());
    assertNull(shadowOf(app.application()).peekNextStartedService());

    app.signIn("lead@example.com", "secret");
    fcm.onNewToken("token-2");
    assertEquals("token-2", settings.getRegistrationToken());
    // peekNextStartedService reads without consuming. The registration only reaches the devices
    // table after settle(), and the newest row is the last.
    assertEquals("com.soltevex.teamleader.ACTION_REGISTER_DEVICE", shadowOf(app.application()).peekNextStartedService().getAction());
    app.settle();
    JSONArray devices = app.server.rows("devices");
    assertEquals("token-2", devices.getJSONObject(devices.length() - 1).getString("registration_token"));
  }
}

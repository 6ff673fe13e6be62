/*
 * Drives the real application's session controller. One test stores an app config, registers the
 * controller's actions and broadcasts a sync; the other passes a deep link to its handler.
 */
package app.core;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.util.JsonReader;

import androidx.fragment.app.FragmentActivity;

import java.io.StringReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.api.AppConfigsRequest;
import app.events.Action;
import app.events.BroadcastHub;
import com.soltevex.teamleader.GamesApplication;

/**
 * The application's session controller: its service actions and deep links.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionControllerTest {

  private SessionController session() {
    return ((GamesApplication) RuntimeEnvironment.getApplication()).getSessionController();
  }

  @Test
  public void configSyncRequiringAnUpdateWithNoViewShowsNothing() throws Exception {
    SessionController session = session();
    // Stores an update.android.version config so the sync action has a value to act on.
    new AppConfigsRequest(session.getDatabase(), "7").parseJson(new JsonReader(new StringReader(
        "{\"appConfig\":[{\"appConfigId\":1,\"configKey\":\"update.android.version\",\"configValue\":\"63\"}]}")));
    session.registerActions();
    try {
      BroadcastHub.getDefault().broadcast(new Action("com.soltevex.teamleader.ACTION_SYNC_APP_CONFIGS"));
      // Runs the work the broadcast posted to the main looper before the test checks for a dialog.
      shadowOf(Looper.getMainLooper()).idle();
    } finally {
      // Unregistering in finally keeps the listeners from outliving this test even when the
      // broadcast throws.
      session.unregisterActions();
    }
    // With no screen attached to the controller, the sync must not show a dialog.
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void appLinkWithANonNumericEventIdIsConsumed() {
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    // A non-numeric eventId still counts as handled, so handleUri returns true.
    assertTrue(session().getDeepLinkHandler().handleUri(activity,
        Uri.parse("app://events?action=created&eventId=abc")));
  }
}

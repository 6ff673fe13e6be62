/*
 * Opens the dispatch request form after sign-in on a tall screen, with fine location already
 * granted, and fills in the address before each test. One test sends the request and checks that
 * confirming the success dialog returns to Home without finishing the activity. The other starts a
 * send and recreates the activity while the progress dialog is up, expecting that dialog to be
 * closed.
 */
package com.soltevex.teamleader.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;

import com.soltevex.teamleader.AppHost;
import com.soltevex.teamleader.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The dispatch request screen from Home against the stand-in server: its progress and success dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DispatchRequestTest {

    private AppHost app;

    @Before
    public void openDispatch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app = AppHost.start(AppHost.exampleSeed());
        app.signIn("lead@example.com", "secret");
        // A prompt may follow sign-in; it is dismissed only when it is shown.
        if (app.shows("Not now")) {
            app.tap("Not now");
        }
        app.tap("Dispatch request");
        app.type("Address", "9 Quai de Seine");
    }

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    @Test
    public void okOnTheSuccessDialogGoesBackOnceToHome() {
        app.tap("Send request");
        assertTrue(app.shows("Request sent"));

        app.tap("OK");

        // The activity stays alive: OK leaves the dispatch screen but not the app.
        assertFalse(app.activity.isFinishing());
        assertTrue(app.texts().toString(), app.shows("Dispatch request"));
    }

    @Test
    public void rotatingWhileSendingClosesTheProgressDialog() {
        app.activity.findViewById(R.id.button_confirm).performClick();
        Dialog sending = ShadowDialog.getLatestDialog();
        assertTrue(sending.isShowing());

        // Recreating the activity before the send answers must close the dialog that the old
        // activity opened.
        app.controller.recreate();

        assertFalse(sending.isShowing());
    }
}

/*
 * Drives the Surveys screens of the app through AppHost under Robolectric. setUp edits the example
 * seed so that surveys are switched on, page URLs share a known base and two surveys with set
 * response limits exist. It then starts the host, signs in and taps Surveys, so every test begins
 * on the survey list. Tests move on by tapping visible texts. They check results in three places:
 * texts on screen, the arguments of the fragment in R.id.container, and the rows held by
 * host.server and by the app's content provider.
 */
package com.soltevex.teamleader.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.soltevex.teamleader.AppHost;
import com.soltevex.teamleader.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.model.SurveyResponse;

/**
 * Jobs 21-22 from Home against the stand-in server: the survey list after its two syncs, a
 * survey's responses, the survey pages opened for a new or an existing response, and deleting a
 * response after confirmation.
 */
// a tall screen, so that Home lays out its Surveys card without scrolling
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner.class)
public class SurveysJobsTest {
    /**
     * Seeded as survey.response.baseurl. Every page URL the tests expect starts with it, followed
     * by the survey token, a u segment and, for an existing response, an r segment, as in BASE +
     * "s61/u7/r62".
     */
    private static final String BASE = "https://surveys.example/form/";
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        JSONObject seed = new JSONObject(AppHost.exampleSeed());
        // put replaces any gameConfigs array in the example seed, so mod.surveys.enabled for game
        // 1 is the only game config.
        seed.put("gameConfigs", new JSONArray().put(new JSONObject().put("gameConfigId", 1).put("gameId", 1)
                .put("configKey", "mod.surveys.enabled").put("configValue", "true")));
        // Appended to the appConfig array the example seed already has; getJSONArray throws if
        // that array is missing.
        seed.getJSONArray("appConfig").put(new JSONObject().put("appConfigId", 2)
                .put("configKey", "survey.response.baseurl").put("configValue", BASE));
        // The first seeded survey, Daily check-in in the tests below, needs at least one response
        // and allows two.
        seed.getJSONArray("surveys").getJSONObject(0).put("minResponses", 1).put("maxResponses", 2);
        // Survey 63 needs no response and allows one, so its row shows no marker.
        seed.getJSONArray("surveys").put(new JSONObject().put("surveyId", 63).put("gameId", 1).put("title", "Kit feedback")
                .put("detail", "Tell us about the kit").put("seq", 2).put("minResponses", 0).put("maxResponses", 1).put("surveyToken", "s63")
                .put("disciplines", new JSONArray().put(new JSONObject().put("disciplineId", 12).put("gameId", 1).put("disciplineName", "Fencing"))));
        host = AppHost.start(seed.toString());
        host.signIn("lead@example.com", "secret");
        host.tap("Surveys");
    }

    @After
    public void tearDown() {
        // host stays null when a seed step or AppHost.start throws, and stop must then be skipped.
        if (host != null) host.stop();
    }

    @Test
    public void listShowsTheSyncedSurveysAndOpensTheFormOfOneWithoutResponses() {
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Surveys", "Daily check-in", "Kit feedback", "Tell us about the kit")));
        // the marker shows while the survey still wants responses (min 1, one of max 2 given)
        View dailyRow = (View) host.find("Daily check-in").getParent().getParent();
        assertEquals(View.VISIBLE, dailyRow.findViewById(R.id.icon_view).getVisibility());
        View kitRow = (View) host.find("Kit feedback").getParent().getParent();
        assertEquals(View.GONE, kitRow.findViewById(R.id.icon_view).getVisibility());

        host.tap("Kit feedback");
        // No r segment: a survey without responses opens straight onto the form for a new
        // response.
        assertPage(BASE + "s63/u7");
    }

    @Test
    public void responsesOfOneSurveyOpenTheirPagesAndANewOne() {
        host.tap("Daily check-in");
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Daily check-in", "Athletes 12", "All good", "Add response")));
        host.tap("All good");
        // An existing response opens its own page, so the URL ends in its r segment.
        assertPage(BASE + "s61/u7/r62");

        host.activity.onBackPressed();
        // settle lets the back navigation finish, so the response list with Add response is shown
        // again before the tap.
        host.settle();
        host.tap("Add response");
        assertPage(BASE + "s61/u7");
    }

    @Test
    public void deleteAsksFirstThenRemovesTheResponseOnTheServerAndInTheStore() throws Exception {
        host.tap("Daily check-in");
        // The action is found by its string resource text rather than a literal, so the test
        // follows translations of that label.
        host.tap(host.activity.getString(R.string.action_delete));
        assertTrue(host.shows("Delete this response?"));
        host.tap("Cancel");
        // Cancelling must leave both copies of the response: the one on the server and the one in
        // the local store.
        assertEquals(1, host.server.rows("surveyResponses").length());
        assertEquals(1, storedResponses());
        assertTrue(host.shows("All good"));

        host.tap(host.activity.getString(R.string.action_delete));
        // Confirming deletes in both places. A toast reports it, the server's surveyResponses
        // collection and the provider both drop to zero rows, and the response text leaves the
        // screen.
        host.tap("Delete");
        assertEquals("Response deleted.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, host.server.rows("surveyResponses").length());
        assertEquals(0, storedResponses());
        assertFalse(host.shows("All good"));
    }

    @Test
    public void turningTheScreenWhileAResponseIsDeletedClosesTheProgressDialog() {
        host.tap("Daily check-in");
        host.tap(host.activity.getString(R.string.action_delete));
        // the dialog's button runs its listener on the next turn of the main thread
        host.find("Delete").performClick();
        // idle runs the queued click, which starts the deletion and shows the progress dialog that
        // getLatestDialog then returns.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog deleting = ShadowDialog.getLatestDialog();
        assertTrue(deleting.isShowing());
        // recreate destroys and rebuilds the activity as a screen turn does. The dialog shown by
        // the old activity must end up closed rather than left showing.
        host.controller.recreate();
        host.settle();
        assertFalse(deleting.isShowing());
    }

    /**
     * Counts every row behind SurveyResponse.contentUri, with no projection or selection.
     * Try-with-resources closes the cursor.
     */
    private int storedResponses() {
        try (Cursor c = host.application().getContentResolver().query(SurveyResponse.contentUri, null, null, null, null)) {
            return c.getCount();
        }
    }

    private void assertPage(String url) {
        // The page shown is whatever fragment sits in R.id.container. Its arguments must carry
        // exactly one URL in urls, and the same URL as share_url.
        Fragment page = host.activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertArrayEquals(new String[] {url}, page.getArguments().getStringArray("urls"));
        assertEquals(url, page.getArguments().getString("share_url"));
    }
}

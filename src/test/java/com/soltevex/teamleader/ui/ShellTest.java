/*
 * Starts the app afresh in each test through AppHost, often with the example seed edited by text
 * replacement, then checks sign-in, the update prompt, Home cards, deep links, the drawer and
 * logout by the texts on screen. There is no shared setUp: each test starts its own host and the
 * After method stops it if one was started. State is read through the SessionController for
 * settings, the database and deep-link handling, and through the server's rows for what the app
 * sent.
 */
package com.soltevex.teamleader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.soltevex.teamleader.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.core.SessionController;
import app.network.GameQuery;
import app.reminders.ContactCopy;

/** Start, sign in, Home, drawer, update prompt and logout, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ShellTest {

    /**
     * Null until a test starts the app, which is why stop() checks it.
     */
    private AppHost app;

    @After
    public void stop() {
        if (app != null) {
            app.stop();
        }
    }

    private SessionController session() {
        return app.application().getSessionController();
    }

    @Test
    public void startsLoggedOutOnSignInWithoutUpdatePromptForVersion62() throws Exception {
        app = AppHost.start(AppHost.exampleSeed());

        // The visible texts are the failure message, so a failing run shows what was on screen
        // instead.
        assertTrue(app.texts().toString(), app.shows("Sign in"));
        assertFalse(app.shows("Update required"));
    }

    @Test
    public void promptsForUpdateAbove62AndOpensTheStore() throws Exception {
        // Raises the required config value from 62 to 63 and inserts a second app config with the
        // store URL. The match is on exact seed text, so a change in the seed's spacing would make
        // the replace do nothing.
        app = AppHost.start(AppHost.exampleSeed().replace(
                "\"configValue\": \"62\"}", "\"configValue\": \"63\"}, "
                        + "{\"appConfigId\": 2, \"configKey\": \"update.android.url\", \"configValue\": \"https://store.example/app\"}"));

        assertTrue(app.shows("Update required"));
        app.tap("Open store");
        // The store link is opened as an activity whose data is the configured URL.
        assertEquals("https://store.example/app",
                Shadows.shadowOf(app.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void signInLandsOnHomeWithTheCardsTheGameConfigAllows() throws Exception {
        app = AppHost.start(AppHost.exampleSeed());
        app.signIn("lead@example.com", "secret");

        assertTrue(app.texts().toString(), app.shows("Summer Games"));
        for (String card : new String[] {"Contacts", "Locations", "Events", "Resources", "Dispatch request", "Team movements"}) {
            assertTrue(card + " in " + app.texts(), app.shows(card));
        }
        // Transportation and Surveys stay hidden with the unmodified seed; ResourcesTest has to
        // add a game config for Transportation.
        assertFalse(app.shows("Transportation"));
        assertFalse(app.shows("Surveys"));
        assertTrue(session().getSettings().isLoggedIn());
        // the push token made at the start registers this device at sign-in
        assertEquals(session().getSettings().getRegistrationToken(),
                app.server.rows("devices").getJSONObject(0).getString("registration_token"));

        // Tapping the dispatch card toggles it, and its label changes to match.
        app.tap("Turn dispatch off");
        assertTrue(app.shows("Dispatch off"));
    }

    @Test
    public void deepLinkFromAWebPageGoesBackFromTheOpenedScreen() throws Exception {
        app = AppHost.start(AppHost.exampleSeed());
        app.signIn("lead@example.com", "secret");
        app.tap("Events");
        // Opening Events pushes one back stack entry, which the deep link must clear.
        assertEquals(1, app.activity.getSupportFragmentManager().getBackStackEntryCount());

        // handleUri returns true for the app's redirect scheme and false for an ordinary https
        // link, which it leaves alone.
        assertTrue(session().getDeepLinkHandler().handleUri(app.activity, Uri.parse("app://redirect?eventId=41&action=updated")));
        app.settle();

        assertEquals(0, app.activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(session().getDeepLinkHandler().handleUri(app.activity, Uri.parse("https://api.app.example/schedule")));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnSignIn() throws Exception {
        app = AppHost.start(AppHost.exampleSeed());
        app.signIn("lead@example.com", "wrong");

        assertTrue(app.texts().toString(), app.shows("Sign in failed"));
        app.tap("OK");
        assertTrue(app.shows("Sign in"));
        // A failed sign-in must leave the settings logged out.
        assertFalse(session().getSettings().isLoggedIn());

        app.tap("Forgot password?");
        assertTrue(app.shows("Forgot password"));
    }

    @Test
    public void drawerListsCurrentGamesAndSwitchesTheGame() throws Exception {
        // String.replace changes every "isCurrent": false, so Winter Games also becomes current
        // and is listed in the drawer.
        app = AppHost.start(AppHost.exampleSeed().replace("\"isCurrent\": false", "\"isCurrent\": true"));
        app.signIn("lead@example.com", "secret");
        app.openDrawer();
        assertTrue(app.shows("Winter Games"));
        assertTrue(app.texts().toString(), app.shows("v2.2.8"));

        app.tap("Contact support");
        Intent email = Shadows.shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("feedback@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        app.openDrawer();
        app.tap("Winter Games");

        // Switching games stores game id 2 and loads that game into the session.
        assertEquals(2, session().getSettings().getGamesId());
        assertEquals("Winter Games", session().getGame().name);
        assertTrue(app.texts().toString(), app.shows("Winter Games"));
    }

    @Test
    public void logoutReturnsToSignInWithTheStoreCleared() throws Exception {
        app = AppHost.start(AppHost.exampleSeed());
        app.signIn("lead@example.com", "secret");
        // Contact copy is turned on first so the test can see logout turn it off.
        session().enableContactCopy();
        app.openDrawer();
        app.tap("Log out");
        assertTrue(app.shows("Log out?"));

        app.tap("OK");

        assertTrue(app.texts().toString(), app.shows("Sign in"));
        assertFalse(session().getSettings().isLoggedIn());
        // An empty GameQuery result shows logout cleared the local database.
        assertTrue(new GameQuery().execute(session().getDatabase()).isEmpty());
        assertFalse(new ContactCopy(app.activity).isEnabled("lead@example.com"));
    }

    @Test
    public void teamMovementsGiveATransportManagerTheDayOverviewAndADisciplineAdminTheMovementList() throws Exception {
        // The first replace makes the user a transport manager at game level; the second removes
        // admin from the other permission string.
        app = AppHost.start(AppHost.exampleSeed()
                .replace("\"cal71\", \"permissions\": \"admin\"", "\"cal71\", \"permissions\": \"transportation_manager\"")
                .replace("\"admin,event_contributor\"", "\"event_contributor\""));
        app.signIn("lead@example.com", "secret");
        app.tap("Team movements");
        // Texts starting with "Submit " mark the day overview that a transport manager gets.
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(text -> text.startsWith("Submit ")));
        app.activity.onBackPressed();
        app.openDrawer();
        app.tap("Log out");
        app.tap("OK");

        // the same user, now admin of her discipline and no transport manager
        app.server.rows("userGames").getJSONObject(0).put("permissions", "")
                .getJSONArray("disciplines").getJSONObject(0).put("permissions", "admin");
        app.signIn("lead@example.com", "secret");
        app.tap("Team movements");
        assertTrue(app.texts().toString(),
                app.shows("Add movement") && app.texts().stream().noneMatch(text -> text.startsWith("Submit ")));
    }

    @Test
    public void homeProgressClosesWhenTheScreenIsRecreated() throws Exception {
        // Marking Welcome as featured puts its card on Home.
        app = AppHost.start(AppHost.exampleSeed().replace("\"title\": \"Welcome\",", "\"title\": \"Welcome\", \"isFeatured\": true,"));
        app.signIn("lead@example.com", "secret");
        View card = app.find("Welcome");
        while (!card.isClickable()) {
            card = (View) card.getParent();
        }
        card.performClick();
        // Opening the card shows a progress dialog while its content loads.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        app.controller.recreate();
        app.settle();
        // Recreating the activity must dismiss that dialog, not leave it on screen.
        assertFalse(progress.isShowing());
    }
}

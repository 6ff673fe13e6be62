/*
 * Drives the app inside Robolectric from the test thread. start() brings up the StubServer with a
 * seed, retrying while the port is taken, then creates the activity and settles. Every interaction
 * such as tap or openDrawer ends in settle(), which alternates running queued started services
 * with advancing the main looper until several quiet rounds pass, so checks see the screen after
 * background work has posted back. Views are located by walking roots() depth first through
 * collect(), which both gathers visible texts and matches a wanted one. stop() must be called to
 * free the server's port for the next run.
 */
package com.soltevex.teamleader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.soltevex.teamleader.ui.MainActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * Host side of running the app in Robolectric, for tests and the start command: starts the
 * stand-in server with a seed, launches MainActivity (GamesApplication is Robolectric's
 * application), runs the services the app starts as Android would, idles the main looper, and
 * finds, reads and taps views by their text on the screen and in its dialogs.
 */
public final class AppHost {

    public final StubServer server;
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /**
     * Start id handed to each service start; it rises by one per started service over the host's
     * life, so the first id is 1.
     */
    private int startId;

    private AppHost(StubServer server) {
        this.server = server;
        // a device has its external storage mounted (Robolectric's default is unmounted)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the activity through creation to resumed, so its views exist before settle
        // runs the work it posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** The example seed, stubs/seed.json. */
    public static String exampleSeed() throws Exception {
        return new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8);
    }

    /**
     * Starts the server with the seed, then the app; stop() ends both. The server's port is one
     * per machine, so a start waits (up to 3 minutes) while another run holds it.
     */
    public static AppHost start(String seedJson) throws Exception {
        StubServer server = null;
        // Attempts 0 through 180 give 181 tries one second apart, about three minutes of waiting,
        // before the BindException is rethrown.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = StubServer.start(seedJson);
            } catch (java.net.BindException e) {
                if (attempt >= 180) {
                    throw e;
                }
                sleep(1000);
            }
        }
        try {
            return new AppHost(server);
        } catch (RuntimeException | Error e) {
            server.stop();
            throw e;
        }
    }

    public GamesApplication application() {
        return (GamesApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs started services and the main looper until nothing is left to do: no service started,
     * no task due on the main thread for a few quiet rounds (background queries post there).
     */
    public void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Ends after 4 quiet rounds in a row, or after 400 rounds in all. A busy round advances
        // the clock 10 ms and resets the count; a quiet round advances 200 ms and sleeps 50 ms of
        // real time so other threads can post. With no work at all it ends after 4 rounds, 800 ms
        // of looper time.
        for (int quiet = 0, round = 0; quiet < 4 && round < 400; round++) {
            boolean busy = runStartedServices();
            // Work still waiting on the main looper makes the round busy, even if no service ran.
            if (!main.isIdle()) {
                busy = true;
            }
            main.idleFor(Duration.ofMillis(busy ? 10 : 200));
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                sleep(50);
            }
        }
    }

    /** Runs each started service, one at a time, as Android would; true if any ran. */
    private boolean runStartedServices() {
        boolean ran = false;
        Intent intent;
        // Each start is taken off the queue in turn, including starts made by a service just run,
        // until none is left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ran = true;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                org.robolectric.android.controller.ServiceController<? extends Service> service =
                        Robolectric.buildService(type, intent).create().startCommand(0, ++startId);
                if (service.get() instanceof IntentService) {
                    // the work runs on the service's own thread: wait for it, then end the service
                    Field field = IntentService.class.getDeclaredField("mServiceLooper");
                    field.setAccessible(true);
                    // Idling that looper runs the queued work to completion on this thread, and
                    // only then is the service destroyed. Services of other kinds stay created
                    // after their start command.
                    shadowOf((Looper) field.get(service.get())).idle();
                    service.destroy();
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return ran;
    }

    /** The root views on screen: the activity's window, then each showing dialog. */
    public List<View> roots() {
        // The activity's decor view always comes first, so find, which scans from the end, checks
        // the newest dialog before the activity.
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any listed dialog that is no longer showing is left out.
            if (dialog.isShowing()) {
                roots.add(dialog.getWindow().getDecorView());
            }
        }
        return roots;
    }

    /** The texts a person sees, in screen order (an empty field shows its hint). */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View root : roots()) {
            collect(root, texts, null, null);
        }
        return texts;
    }

    /** The shown view whose text or description is the given text (dialogs first), or null. */
    public View find(String text) {
        List<View> roots = roots();
        // Within a root, the first match in depth-first order wins; a later root is searched
        // before an earlier one.
        for (int i = roots.size() - 1; i >= 0; i--) {
            List<View> found = new ArrayList<>();
            collect(roots.get(i), null, text, found);
            if (!found.isEmpty()) {
                return found.get(0);
            }
        }
        return null;
    }

    public boolean shows(String text) {
        return find(text) != null;
    }

    /** Taps the view with this text (a list row by its list), then settles. */
    public void tap(String text) {
        View view = find(text);
        if (view == null) {
            // The failure message lists every visible text, showing what was on screen instead.
            throw new AssertionError("nothing shows \"" + text + "\" among " + texts());
        }
        View row = view;
        ViewParent parent = view.getParent();
        // Climbs to the child directly under the nearest AdapterView ancestor, so row ends as the
        // list item holding the view.
        while (parent instanceof View && !(parent instanceof AdapterView)) {
            row = (View) parent;
            parent = parent.getParent();
        }
        // A view with its own click listener inside a row gets a plain click. Otherwise the list's
        // item click runs for the row's position, as a touch on the row would.
        if (parent instanceof AdapterView && !view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            // A text inside a clickable container, such as a label in a button layout, is clicked
            // through its nearest clickable ancestor; without one, the topmost view gets
            // performClick.
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
        settle();
    }

    /** Types into the field whose hint is the given text. */
    public void type(String hint, String value) {
        ((EditText) find(hint)).setText(value);
    }

    /** Fills the sign-in form and taps Sign in. */
    public void signIn(String email, String password) {
        // Fields are found by their hint, and collect reports a hint only while the field is
        // empty.
        type(activity.getString(R.string.login_email), email);
        type(activity.getString(R.string.login_password), password);
        tap(activity.getString(R.string.sign_in));
    }

    /**
     * Opens without animation, so the drawer is fully open when settle returns.
     */
    public void openDrawer() {
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        settle();
    }

    /** Ends the app and the server. */
    public void stop() {
        try {
            // The activity goes through pause, stop and destroy, and the looper is idled so
            // teardown work runs; finally stops the server even if teardown throws.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
        }
    }

    private static void collect(View view, List<String> texts, String wanted, List<View> found) {
        // isShown is false for a hidden view or one under a hidden ancestor, so the whole subtree
        // is skipped.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            // Only an empty EditText falls back to its hint; any other TextView with no text
            // contributes nothing.
            if (text.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                text = textView.getHint();
            }
            if (texts != null && text.length() > 0) {
                texts.add(text.toString());
            }
            // contentEquals compares characters, so styled text still matches a plain string.
            if (wanted != null && wanted.contentEquals(text)) {
                found.add(view);
            }
        }
        // A view whose text and description both match is added twice; find only uses the first
        // entry.
        if (wanted != null && view.getContentDescription() != null && wanted.contentEquals(view.getContentDescription())) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, wanted, found);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the wait is simply cut
            // short.
            Thread.currentThread().interrupt();
        }
    }
}

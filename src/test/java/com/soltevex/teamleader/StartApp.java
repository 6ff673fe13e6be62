/*
 * Runs the app once under JUnit as a command. It reads the seed file and starts AppHost, then runs
 * each step in order: the start, an optional sign-in, and each tap. After every step it prints the
 * visible texts and any activities the app asked to open. Finally it renders the screen to a PNG,
 * and the finally block stops the host. Native graphics mode gives real bitmap drawing, which the
 * PNG needs.
 */
package com.soltevex.teamleader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (host code, not a test; surefire's default includes leave it out of
 * `mvn test`): starts the stand-in server with its example data and the app in Robolectric, then
 * prints what the screen shows, and what each step opens, and saves it as a PNG. System properties: seed (file, default
 * stubs/seed.json), email and password (sign in), tap (texts to tap in turn, separated by ';'),
 * png (default target/screen.png).
 *
 *   mvn -B -q test -Dtest=StartApp -Demail=lead@example.com -Dpassword=secret -Dtap='Events'
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        String seed = new String(Files.readAllBytes(Paths.get(System.getProperty("seed", "stubs/seed.json"))),
                StandardCharsets.UTF_8);
        AppHost app = AppHost.start(seed);
        try {
            show(app, "start");
            String email = System.getProperty("email");
            if (email != null) {
                // Without a password property, sign-in uses an empty password.
                app.signIn(email, System.getProperty("password", ""));
                show(app, "sign in as " + email);
            }
            String taps = System.getProperty("tap", "");
            // Blank pieces, such as the one an empty tap property or a trailing ';' yields, are
            // skipped; each piece is trimmed before it is tapped and printed.
            for (String text : taps.split(";")) {
                if (!text.trim().isEmpty()) {
                    app.tap(text.trim());
                    show(app, "tap " + text.trim());
                }
            }
            save(app, System.getProperty("png", "target/screen.png"));
        } finally {
            app.stop();
        }
    }

    private static void show(AppHost app, String step) {
        System.out.println("== " + step + ": the screen shows");
        for (String text : app.texts()) {
            System.out.println("  " + text);
        }
        Intent intent;
        // Started activities are taken off the queue as they are printed, so each appears under
        // the step that opened it and never again.
        while ((intent = shadowOf(app.application()).getNextStartedActivity()) != null) {
            Bundle extras = intent.getExtras();
            System.out.println("  opens " + intent + (extras == null ? "" : " " + extras));
        }
    }

    /**
     * Draws the activity's window, and each dialog centred over it, into a PNG file. Nothing draws
     * the screen in Robolectric, so a first drawing starts what animates on screen, and the clock
     * is moved on until it has finished.
     */
    private static void save(AppHost app, String file) throws Exception {
        View screen = app.activity.getWindow().getDecorView();
        // The bitmap has the activity window's size, and dialogs are drawn into it centred.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This first pass only starts animations; its pixels are painted over below.
        for (View root : app.roots()) {
            draw(root, canvas);
        }
        // Two seconds of looper time let the animations run to their end, then settle handles
        // anything they posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        app.settle();
        // The white fill hides what the first pass drew wherever the views now leave pixels
        // untouched.
        canvas.drawColor(Color.WHITE);
        for (View root : app.roots()) {
            canvas.save();
            // Centres each root: a 600-wide dialog on a 1080-wide window shifts right by 240,
            // while the activity's own root, the window's size, shifts by 0.
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            draw(root, canvas);
            canvas.restore();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + file);
    }

    /** Draws as a frame of the window would: animations read the frame's time. */
    private static void draw(View root, Canvas canvas) throws Exception {
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(root);
        // A window frame sets this drawing time before drawing; setting it to the current uptime
        // lets animations measure their progress from now.
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        drawingTime.setLong(info, SystemClock.uptimeMillis());
        root.draw(canvas);
    }
}

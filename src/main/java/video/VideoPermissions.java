/*
 * Checks whether some installed app can open a Vimeo link and whether network access is granted,
 * opens this app's settings page, and plays a video. To play it, the video's API path is turned
 * into a Vimeo page link and started as a view intent.
 */
package video;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * Vimeo videos are played by the app that handles vimeo.com links (the Vimeo app or a browser).
 * The video is named by its Vimeo API path, "/videos/ID".
 */
public final class VideoPermissions {

    private static final String VIMEO_URL = "https://vimeo.com/";

    private VideoPermissions() {
    }

    /**
     * True when some installed app can open Vimeo links.
     */
    public static boolean isAvailable(FragmentActivity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(VIMEO_URL));
        // resolveActivity returns null when no installed activity accepts the view intent.
        return intent.resolveActivity(activity.getPackageManager()) != null;
    }

    /**
     * True when this app holds network access, which streaming needs.
     */
    public static boolean hasPermission(FragmentActivity activity) {
        // INTERNET is a normal permission granted at install, so this reflects what the manifest
        // declares.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens this app's page in the system settings, where permissions and default apps are set.
     */
    public static void openSettings(FragmentActivity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    public static void play(FragmentActivity activity, String videoUri) {
        // Example: "/videos/123" has the last segment "123", which is appended to the base link.
        String id = Uri.parse(videoUri).getLastPathSegment();
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(VIMEO_URL + id)));
    }
}

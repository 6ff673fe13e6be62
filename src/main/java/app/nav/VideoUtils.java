/*
 * Classifies video links by host and extracts the video id from their paths. Callers normalise a
 * link first, then ask isYouTubeUrl or isVimeoUrl, then call the matching id method. Every method
 * goes through Uri.parse, and the host test uses the lower-cased host.
 */
package app.nav;

import android.net.Uri;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

/**
 * Recognises YouTube and Vimeo links and pulls the video id out of them.
 */
public final class VideoUtils {

    private VideoUtils() {
    }

    /**
     * Trims the link and gives a link without a scheme ("youtu.be/x") an https one.
     */
    public static String normalizeVideoUrl(String url) {
        String trimmed = url.trim();
        return trimmed.contains("://") ? trimmed : "https://" + trimmed;
    }

    /**
     * youtube.com (www., m., music.), youtube-nocookie.com and youtu.be.
     */
    public static boolean isYouTubeUrl(String url) {
        String host = host(url);
        // Exact names or a dot before the suffix, so "notyoutube.com" does not match while
        // "m.youtube.com" does.
        return host.equals("youtu.be") || host.equals("youtube.com")
                || host.endsWith(".youtube.com") || host.equals("youtube-nocookie.com")
                || host.endsWith(".youtube-nocookie.com");
    }

    /**
     * The id from youtu.be/ID, /watch?v=ID, /embed/ID, /v/ID, /shorts/ID or /live/ID; null when
     * the link holds none.
     */
    public static String getYouTubeId(String url) {
        Uri uri = Uri.parse(url);
        List<String> segments = uri.getPathSegments();
        String id = null;
        if (host(url).equals("youtu.be")) {
            id = segments.isEmpty() ? null : segments.get(0);
        } else if (segments.size() == 1 && segments.get(0).equals("watch")) {
            id = uri.getQueryParameter("v");
        } else if (segments.size() >= 2 && (segments.get(0).equals("embed")
                || segments.get(0).equals("v") || segments.get(0).equals("shorts")
                || segments.get(0).equals("live"))) {
            // The id is the segment after the prefix, e.g. "/embed/abc123" gives "abc123".
            id = segments.get(1);
        }
        // Only letters, digits, '_' and '-' pass, so an empty "v=" or a segment like "abc.html"
        // gives null.
        return id != null && id.matches("[A-Za-z0-9_-]+") ? id : null;
    }

    /**
     * vimeo.com and its subdomains (player.vimeo.com).
     */
    public static boolean isVimeoUrl(String url) {
        String host = host(url);
        return host.equals("vimeo.com") || host.endsWith(".vimeo.com");
    }

    /**
     * The first all-digit path segment: vimeo.com/ID, vimeo.com/channels/name/ID,
     * player.vimeo.com/video/ID; null when there is none.
     */
    public static String getVimeoId(String url) {
        for (String segment : Uri.parse(url).getPathSegments()) {
            // With "vimeo.com/channels/staff/12345", "channels" and "staff" are skipped and
            // "12345" is returned.
            if (segment.matches("[0-9]+")) {
                return segment;
            }
        }
        return null;
    }

    private static String host(String url) {
        String host = Uri.parse(url).getHost();
        // Lower-casing lets "YouTu.be" match; a link with no host gives "", which matches nothing.
        return TextUtils.isEmpty(host) ? "" : host.toLowerCase(Locale.US);
    }
}

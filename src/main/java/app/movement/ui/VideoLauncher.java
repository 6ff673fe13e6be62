/*
 * Opens a video link according to its kind. YouTube links with an id go to YoutubeActivity. Vimeo
 * links with an id are played through VideoPermissions under a "/videos/" path, but only when the
 * feature is available and permission is granted; otherwise a dialog offers to open settings. Any
 * other link, including YouTube or Vimeo links without an id, opens ExoVideoPlayerActivity with
 * the original url. A null or empty url does nothing.
 */
package app.movement.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.soltevex.teamleader.R;
import com.soltevex.teamleader.ui.ExoVideoPlayerActivity;

import app.nav.VideoUtils;
import video.VideoPermissions;

public class VideoLauncher {
    /**
     * The dialog and which parameters match the button callback's signature and are unused.
     */
    private static void openSettings(FragmentActivity activity, DialogInterface dialog, int which) {
        VideoPermissions.openSettings(activity);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void playVideoWithPermission(FragmentActivity activity, String videoId) {
        // If either check fails, the dialog is shown instead of playing; nothing retries the video
        // after the user returns from settings.
        if (!VideoPermissions.isAvailable(activity) || !VideoPermissions.hasPermission(activity)) {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.permission_required)
                    .setMessage(R.string.videos_permission_message)
                    .setPositiveButton(R.string.settings, (dialog, which) -> {
                        openSettings(activity, dialog, which);
                    })
                    .setNegativeButton(R.string.videos_permission_cancel, (dialog, which) -> {
                        dismissDialog(dialog, which);
                    })
                    .show();
        } else {
            VideoPermissions.play(activity, "/videos/" + videoId);
        }
    }

    private void startYoutubeActivity(FragmentActivity activity, String videoId) {
        activity.startActivity(YoutubeActivity.newIntent(activity, videoId));
    }

    public void openVideoLink(FragmentActivity activity, String url) {
        if (!TextUtils.isEmpty(url)) {
            // The normalized url is used only to detect the kind of link and extract the id; the
            // fallback player gets the raw url.
            String normalized = VideoUtils.normalizeVideoUrl(url);
            if (VideoUtils.isYouTubeUrl(normalized)) {
                String videoId = VideoUtils.getYouTubeId(normalized);
                if (!TextUtils.isEmpty(videoId)) {
                    startYoutubeActivity(activity, videoId);
                    return;
                }
            } else if (VideoUtils.isVimeoUrl(normalized)) {
                String videoId = VideoUtils.getVimeoId(normalized);
                if (!TextUtils.isEmpty(videoId)) {
                    playVideoWithPermission(activity, videoId);
                    return;
                }
            }
            // Reached both for other hosts and when no id could be extracted.
            activity.startActivity(ExoVideoPlayerActivity.createIntent(activity, url));
        }
    }
}

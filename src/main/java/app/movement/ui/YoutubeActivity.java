/*
 * Has no screen of its own. newIntent stores the video id under "youtube_video_id", and onCreate
 * reads it back, builds a watch URL for any app that can view it, and closes right away.
 */
package app.movement.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

public class YoutubeActivity extends AppCompatActivity {

    public static Intent newIntent(Context context, String videoId) {
        Intent intent = new Intent(context, YoutubeActivity.class);
        intent.putExtra("youtube_video_id", videoId);
        return intent;
    }

    /**
     * Plays the video through the YouTube app, or the browser when it is missing, then closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoId = getIntent().getStringExtra("youtube_video_id");
        try {
            // A null extra makes the URL end in "null".
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
        } catch (ActivityNotFoundException e) {
            // When nothing can handle the link, it is only logged, so the user sees no message.
            Log.e("TL", "no app plays YouTube videos", e);
        }
        // Runs on both paths, so this empty activity never stays on the back stack.
        finish();
    }
}

package app.movement.ui;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

public abstract class YoutubeActivity extends AppCompatActivity {

    /**
     * The id travels in the "youtube_video_id" extra, so whatever reads it must use that key.
     */
    public static Intent newIntent(Context context, String videoId) {
        Intent intent = new Intent(context, YoutubeActivity.class);
        intent.putExtra("youtube_video_id", videoId);
        return intent;
    }
}

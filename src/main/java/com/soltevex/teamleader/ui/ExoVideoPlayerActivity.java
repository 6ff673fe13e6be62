/*
 * Plays one video from a URL in its own activity using ExoPlayer. createIntent stores the URL as
 * the intent's data, and onCreate reads it back. onCreate then builds a progressive media source
 * over a default data source and extractors. It attaches a player with adaptive track selection to
 * the layout's PlayerView. Playback starts once the player is ready, and the player lives from
 * onCreate until onDestroy releases it.
 */
package com.soltevex.teamleader.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import com.soltevex.teamleader.R;

public class ExoVideoPlayerActivity extends AppCompatActivity {

    private SimpleExoPlayer player;

    /**
     * The URL travels as the intent's data URI rather than as an extra.
     */
    public static Intent createIntent(Context context, String videoUrl) {
        Intent intent = new Intent(context, ExoVideoPlayerActivity.class);
        if (videoUrl != null) {
            intent.setData(Uri.parse(videoUrl));
        }

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_player);

        // The second argument is the user agent string sent with the network requests for the
        // video.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, "team-android");
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

        // getData returns the URL set by createIntent, or null when none was given.
        Uri videoUri = getIntent().getData();

        // Progressive-file source.
        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(videoUri));

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // The bandwidth meter and the adaptive selection factory together let the track selector
        // choose tracks by measured throughput.
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(this, videoTrackSelectionFactory);

        player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();

        PlayerView simpleExoPlayerView = this.findViewById(R.id.simpleExoPlayerView);
        simpleExoPlayerView.setPlayer(player);

        player.prepare(videoSource);
        player.setPlayWhenReady(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releasing frees the player's resources; onCreate must have run so that player is set.
        this.player.release();
    }
}

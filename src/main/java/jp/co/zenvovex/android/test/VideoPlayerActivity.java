/*
 * Plays the raw test_movie resource in a VideoView, using an android.resource URI built from the
 * package name. Playback starts once the movie is prepared, and the activity closes itself when
 * the movie ends.
 */
package jp.co.zenvovex.android.test;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import jp.co.zenvovex.android.R;

/** Test screen of the server picker: plays the bundled test movie with the player's controls. */
public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        VideoView videoView = findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.test_movie));
        videoView.setOnPreparedListener(mp -> videoView.start());
        // Finishing on completion returns to the screen that started this one.
        videoView.setOnCompletionListener(mp -> finish());
    }
}

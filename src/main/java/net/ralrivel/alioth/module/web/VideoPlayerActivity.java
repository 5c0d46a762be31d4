/*
 * Plays the video whose URI string arrives in the "path" extra and lets the user close the screen
 * with a cancel or OK result. onCreate binds the views, attaches a MediaController and starts
 * playback once the player reports the media is prepared. The lifecycle callbacks then pause,
 * resume and finally stop the VideoView, so playback follows the activity's visibility.
 */
package net.ralrivel.alioth.module.web;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.ralrivel.alioth.R;
import net.ralrivel.alioth.base.BaseActivity;

public class VideoPlayerActivity extends BaseActivity {
    @BindView(R.id.tv_cancel)
    TextView mTvCancel;
    @BindView(R.id.tv_ok)
    TextView mTvOk;
    @BindView(R.id.video)
    VideoView mVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("path");
        setContentView(R.layout.activity_video_player);
        // Binding must follow setContentView because it looks up mTvCancel, mTvOk and mVideo in
        // the inflated layout; until this line those fields are null.
        ButterKnife.bind(this);
        Uri uri = Uri.parse(path);
        mVideo.setVideoURI(uri);
        MediaController mediaController = new MediaController(this);
        mVideo.setMediaController(mediaController);
        // Playback starts by itself once preparation finishes, with no tap needed on the
        // controller.
        mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mVideo.start();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause and onStop both pause, so playback halts whenever the activity leaves the
        // foreground.
        mVideo.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mVideo.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the pauses above so the video picks up again when the screen returns.
        mVideo.resume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops playback and releases the VideoView's player when the activity is torn down.
        mVideo.stopPlayback();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @OnClick({R.id.tv_cancel, R.id.tv_ok})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                // Cancel returns RESULT_CANCELED and OK returns RESULT_OK. Both send back the
                // intent that started the activity.
                setResult(RESULT_CANCELED, getIntent());
                finish();
                break;
            case R.id.tv_ok:
                setResult(RESULT_OK, getIntent());
                finish();
                break;
        }
    }
}

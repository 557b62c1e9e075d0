/*
 * Plays media whose location arrives as the "path" extra in a Vitamio VideoView with a media
 * controller. A separate play button marks the paused state: the player is paused on prepare while
 * the button shows, and the button is shown after completion and in onPause. Tapping the button
 * resumes and starts playback. Buffering events show a progress dialog and restart playback
 * afterwards unless the user had paused. The playback position is saved and restored under the
 * "time" key.
 */
package com.talrator.tujun2.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.util.AppUtil;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.widget.MediaController;
import io.vov.vitamio.widget.VideoView;

@ContentView(R.layout.video_play_activity)
public class VideoPlayActivity extends BaseActivity implements MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener {

    @ViewInject(R.id.surface_view)
    VideoView mVideoView;
    @ViewInject(R.id.play)
    ImageButton mPlayBtn;
    @ViewInject(R.id.movie_play)
    SurfaceView mMoviePlay;
    private MediaController mMediaController;
    @ViewInject(R.id.container)
    View mContainer;

    String path = "";
    int state = 0;
    long mPosition = 0;
    /**
     * True when the play button was visible as buffering began, so it can be shown again when
     * buffering ends.
     */
    boolean isPausedBuffering = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = "rtsp://192.168.2.1:8091/L1VzZXJzL2h1bmluZy9Eb3dubG9hZHMvZmZzZXJ2ZXJfbWFjLzQ0NDQ0LjNncA==";
        path = getIntent().getStringExtra("path");
        initView();
    }

    private void initView() {
        titleBarModle.setLeftText(R.string.back);
        // The title bar shows only in portrait orientation.
        if (AppUtil.isScreenOriatationPortrait(activity)) {
            titleBarModle.setVisibility(View.VISIBLE);
        } else {
            titleBarModle.setVisibility(View.GONE);
        }
        mVideoView.setOnCompletionListener(this);
        mVideoView.setVideoPath(path);
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(io.vov.vitamio.MediaPlayer mp) {
                // Keeps prepared media paused while the play button shows, so playback waits for a
                // tap.
                if (mPlayBtn.getVisibility() == View.VISIBLE) {
                    mp.pause();
                }
            }
        });
        mVideoView.setOnInfoListener(this);
        mVideoView.requestFocus();

        mMediaController = new MediaController(this);
        // path must be non-null. The name starts at the last slash and keeps it, and a path
        // without a slash makes lastIndexOf return -1, which substring rejects.
        mMediaController.setFileName(path.substring(path.lastIndexOf("/")));
        mVideoView.setMediaController(mMediaController);
        mVideoView.requestFocus();
    }

    @Override
    public boolean onInfo(io.vov.vitamio.MediaPlayer mp, int what, int extra) {
        log(what + "----------------");
        // Buffering start hides the button and shows a dialog. Buffering end shows the button again
        // if it was showing, and playback restarts only while it is hidden, i.e. the user had not
        // paused.
        switch (what) {
            case io.vov.vitamio.MediaPlayer.MEDIA_INFO_BUFFERING_START:
                isPausedBuffering = mPlayBtn.getVisibility() == View.VISIBLE;
                if (isPausedBuffering) {
                    mPlayBtn.setVisibility(View.GONE);
                }
                showProgressDialog(getString(R.string.on_loading));
                break;
            case io.vov.vitamio.MediaPlayer.MEDIA_INFO_BUFFERING_END:
                if (isPausedBuffering) {
                    mPlayBtn.setVisibility(View.VISIBLE);
                }
                if (mPlayBtn.getVisibility() != View.VISIBLE) {
                    startPlayer();
                }
                closeProgressDialog();
                break;
            case io.vov.vitamio.MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
                log("download rate:" + extra);
                break;
        }
        // Returning true reports every info event as handled.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing also shows the play button, so after returning the user must tap to continue.
        if (mVideoView != null) {
            mVideoView.pause();
            mPlayBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle outState) {
        // Seeks to the position saved under "time" by onSaveInstanceState.
        mPosition = outState.getLong("time");
        mVideoView.seekTo(mPosition);
        super.onRestoreInstanceState(outState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mPosition = mVideoView.getCurrentPosition();
        outState.putLong("time", mPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVideoView != null) {
            // Playback is stopped after super.onDestroy, and only when the view was injected.
            mVideoView.stopPlayback();
        }
    }

    private void startPlayer() {
        if (mVideoView != null) {
            mVideoView.start();
        }
    }

    private boolean isPlaying() {
        return (mVideoView != null && mVideoView.isPlaying());
    }

    private void stopPlayer() {
        if (mVideoView != null) {
            mVideoView.pause();
        }
    }

    @OnClick({R.id.play, R.id.tv_left})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_left:
                // The video is hidden before finishing, as in the back-key path below.
                mVideoView.setVisibility(View.INVISIBLE);
                doFinish();
                break;
            case R.id.play:
                // resume pairs with the suspend done in onCompletion, and start then begins
                // playback. Hiding the button marks the playing state that the buffering logic
                // checks.
                mVideoView.resume();
                startPlayer();
                mPlayBtn.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onCompletion(io.vov.vitamio.MediaPlayer pMediaPlayer) {
        log("onCompletion-------");
        // The player is paused and suspended and the button shown, so the next tap goes through
        // resume.
        mVideoView.pause();
        mVideoView.suspend();
        mPlayBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key hides the video and finishes, yet the event is still passed to the
            // superclass.
            mVideoView.setVisibility(View.INVISIBLE);
            doFinish();
        }
        return super.onKeyDown(keyCode, event);
    }
}

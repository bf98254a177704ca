/*
 * Plays a video from external storage, named by the intent, in a VideoView with standard media
 * controls, and keeps the playback position when the activity is recreated. A VideoViewTimer view
 * model outlives recreation. It is given the intent's analytics item and times the video between
 * resume and pause.
 */
package com.st.stlifeaugmented.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.lifecycle.ViewModelProviders;

import com.st.stlifeaugmented.BaseActivity;
import com.st.stlifeaugmented.analytics.VideoViewTimer;
import com.st.stlifeaugmented.data.CacheManager;
import com.stintegrity.android.R;

import java.io.File;

public class VideoActivity extends BaseActivity {

  private VideoView videoView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_player);

    String storageName = getIntent().getStringExtra("video_filename");

    VideoViewTimer timer = ViewModelProviders.of(this).get(VideoViewTimer.class);
    timer.setContext(this);
    timer.itemId = getIntent().getStringExtra("analytics_item_id");
    timer.itemName = getIntent().getStringExtra("analytics_item_name");

    // The file is looked up by its stored name in external storage, which is where the background
    // downloader saves videos.
    File videoFile = CacheManager.findFile(storageName, CacheManager.StorageLocation.EXTERNAL);

    videoView = findViewById(R.id.video);
    videoView.setVideoURI(Uri.fromFile(videoFile));
    videoView.start();

    MediaController mediaController = new MediaController(this);
    mediaController.setAnchorView(videoView);
    mediaController.setMediaPlayer(videoView);
    videoView.setMediaController(mediaController);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Stopping here and starting in onResume means only foreground time is counted, for each
    // visible stretch.
    ViewModelProviders.of(this).get(VideoViewTimer.class).stopTiming();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Runs after onCreate, so videoView is already set. It seeks to the position written in
    // onSaveInstanceState, so a saved 42000 ms resumes 42 s in.
    int currentPosition = savedInstanceState.getInt("current_position_key");
    videoView.seekTo(currentPosition);
  }

  @Override
  protected void onResume() {
    super.onResume();
    ViewModelProviders.of(this).get(VideoViewTimer.class).startTiming();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("current_position_key", videoView.getCurrentPosition());
  }
}

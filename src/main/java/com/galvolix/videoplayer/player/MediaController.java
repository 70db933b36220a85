package com.galvolix.videoplayer.player;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvolix.videoplayer.R;

/**
 * The control bar under the video: play/pause, the elapsed time and a seek bar whose units are
 * milliseconds of the video. VideoPlayer adds it into its controller_view and slides that view in
 * and out itself, so this bar never hides; while attached it refreshes every 500 ms.
 */
public class MediaController extends FrameLayout {

  private android.widget.MediaController.MediaPlayerControl mPlayer;
  private OnSeekChangeListener mOnSeekChangeListener;
  private ImageButton mPauseButton;
  private TextView mCurrentTime;
  private SeekBar mProgress;

  private final Runnable mUpdateProgress = new Runnable() {
    @Override
    public void run() {
      updateProgress();
      postDelayed(mUpdateProgress, 500);
    }
  };

  public MediaController(Context context) {
    super(context);
  }

  /**
   * Builds the controls. The bar sits in the layout's controller_view, so the anchor does not
   * place it.
   */
  public void setAnchorView(View view) {
    removeAllViews();
    LayoutInflater.from(getContext()).inflate(R.layout.vp_media_controller, this);
    mPauseButton = findViewById(R.id.pause);
    mCurrentTime = findViewById(R.id.time_current);
    mProgress = findViewById(R.id.mediacontroller_progress);

    mPauseButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mPlayer.isPlaying()) {
          mPlayer.pause();
        } else {
          mPlayer.start();
        }
        updateProgress();
      }
    });
    mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // No refresh while dragging, so the thumb stays under the finger.
        removeCallbacks(mUpdateProgress);
        if (mOnSeekChangeListener != null) {
          mOnSeekChangeListener.onStartTrackingTouch(seekBar);
        }
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags seek; the refresh's own setProgress arrives with fromUser false.
        if (fromUser) {
          mPlayer.seekTo(progress);
          mCurrentTime.setText(DateUtils.formatElapsedTime(progress / 1000));
        }
        if (mOnSeekChangeListener != null) {
          mOnSeekChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        post(mUpdateProgress);
        if (mOnSeekChangeListener != null) {
          mOnSeekChangeListener.onStopTrackingTouch(seekBar);
        }
      }
    });
  }

  public void setOnSeekChangeListener(OnSeekChangeListener listener) {
    mOnSeekChangeListener = listener;
  }

  void setMediaPlayer(android.widget.MediaController.MediaPlayerControl player) {
    mPlayer = player;
  }

  private void updateProgress() {
    if (mPlayer == null || mProgress == null) {
      return;
    }
    final int position = mPlayer.getCurrentPosition();
    mProgress.setMax(mPlayer.getDuration());
    mProgress.setProgress(position);
    mCurrentTime.setText(DateUtils.formatElapsedTime(position / 1000));
    mPauseButton.setImageResource(mPlayer.isPlaying()
        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    post(mUpdateProgress);
  }

  @Override
  protected void onDetachedFromWindow() {
    removeCallbacks(mUpdateProgress);
    super.onDetachedFromWindow();
  }

  public interface OnSeekChangeListener {
    void onStartTrackingTouch(SeekBar seekBar);

    void onStopTrackingTouch(SeekBar seekBar);

    void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
  }
}

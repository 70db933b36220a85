package com.galvolix.videoplayer.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that reports buffering, start, pause and completion to a {@link VideoViewCallback}
 * and drives the project's {@link MediaController}.
 */
public class EnhancedVideoView extends VideoView {

  private VideoViewCallback mVideoViewCallback;
  // The player of the last prepare; VideoView keeps its own private.
  private MediaPlayer mMediaPlayer;

  public EnhancedVideoView(Context context) {
    this(context, null);
  }

  public EnhancedVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOnInfoListener(new MediaPlayer.OnInfoListener() {
      @Override
      public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mVideoViewCallback != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
          mVideoViewCallback.onBufferingStart(mp);
        } else if (mVideoViewCallback != null && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
          mVideoViewCallback.onBufferingEnd(mp);
        }
        return false;
      }
    });
    setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        if (mVideoViewCallback != null) {
          mVideoViewCallback.onCompletion(mp);
        }
      }
    });
  }

  public void setVideoViewCallback(VideoViewCallback callback) {
    mVideoViewCallback = callback;
  }

  /** The controller's buttons and seek bar act on this view. */
  public void setMediaController(MediaController controller) {
    controller.setMediaPlayer(this);
  }

  @Override
  public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener) {
    super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        mMediaPlayer = mp;
        if (listener != null) {
          listener.onPrepared(mp);
        }
      }
    });
  }

  @Override
  public void start() {
    super.start();
    if (mVideoViewCallback != null) {
      mVideoViewCallback.onStart(mMediaPlayer);
    }
  }

  @Override
  public void pause() {
    super.pause();
    if (mVideoViewCallback != null) {
      mVideoViewCallback.onPause(mMediaPlayer);
    }
  }

  public interface VideoViewCallback {
    // This view has no fullscreen or scale mode of its own, so it never calls this.
    void onScaleChange(boolean isFullscreen);

    void onPause(MediaPlayer mediaPlayer);

    void onStart(MediaPlayer mediaPlayer);

    void onBufferingStart(MediaPlayer mediaPlayer);

    void onBufferingEnd(MediaPlayer mediaPlayer);

    void onCompletion(MediaPlayer mediaPlayer);
  }
}

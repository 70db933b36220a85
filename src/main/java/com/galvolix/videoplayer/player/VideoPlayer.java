/*
 * Plays a local video file named by the launching intent's data URI in an EnhancedVideoView, with
 * a translucent toolbar and a MediaController strip that slide in and out. Each onStart runs
 * handleIntent, which resolves the URI to a path, checks that it exists and has a video MIME type,
 * sets the title and calls preparePlayer to attach callbacks and load the file. onStop records
 * whether playback was paused and the current position, then releases the player; the next onStart
 * prepares again, seeks back and resumes only if it had been playing. A Handler hides the controls
 * three seconds after they appear during playback. Missing or unplayable files show a dialog that
 * can hand the video to another app and then finishes the activity.
 */
package com.galvolix.videoplayer.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.galvolix.videoplayer.R;
import com.galvolix.videoplayer.util.MimeTypes;
import com.galvolix.videoplayer.util.Utils;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

public class VideoPlayer extends VPToolBarActivity {

  /**
   * Length in milliseconds of the slide animations used for tap toggling, pause and automatic
   * hiding.
   */
  private static final long ANIMATION_DURATION = 700;
  EnhancedVideoView mVideoView;
  /**
   * Runs mHideControls on the main thread; the 3000 ms delayed posts of this runnable are what
   * make the controls disappear on their own during playback.
   */
  Handler mHideControlsHandler = new Handler();
  Runnable mHideControls = new Runnable() {
    @Override
    public void run() {
      hideControls(ANIMATION_DURATION);
    }
  };
  private String mVideoPath;
  /**
   * Tracks whether FLAG_KEEP_SCREEN_ON is set, so the flag is added and cleared at most once per
   * acquire and release.
   */
  private boolean mAcquiredWake;
  /**
   * Set only when a slide animation ends, so a tap during an animation still sees the old state
   * and toggles toward it.
   */
  private boolean mElementsHidden;
  private ViewGroup mControllerView;
  private ProgressBar mProgress;
  /**
   * Written in onStop; handleIntent passes its negation as playWhenReady, so a video that was
   * paused when the activity stopped stays paused after it returns.
   */
  private boolean mIsPausedBeforeExit;
  private Toolbar mToolbar;
  private GestureDetector mGestureDetector;
  private AlertDialog mDialog;
  private MediaController mMediaController;
  /**
   * Playback position in milliseconds saved by releasePlayer, then restored by seekTo on the next
   * prepare.
   */
  private int mPlayerPosition;
  /**
   * The first prepare plays from the start; every later prepare, including one for a new intent,
   * seeks to mPlayerPosition.
   */
  private boolean mFirstTime = true;
  private long mLastBackPressTime;
  private EnhancedVideoView.VideoViewCallback mVideoCallback =
      new EnhancedVideoView.VideoViewCallback() {

        @Override
        public void onBufferingStart(MediaPlayer media) {
          mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBufferingEnd(MediaPlayer media) {
          mProgress.setVisibility(View.INVISIBLE);
        }

        // Playback began: hide the spinner and restart the 3000 ms hide timer, removing any
        // pending run first so only one is queued.
        @Override
        public void onStart(MediaPlayer media) {
          mProgress.setVisibility(View.INVISIBLE);
          mHideControlsHandler.removeCallbacks(mHideControls);
          mHideControlsHandler.postDelayed(mHideControls, 3000);
        }

        // Showing controls on pause keeps them up, because showControls only arms the hide timer
        // while the view reports it is playing.
        @Override
        public void onPause(MediaPlayer media) {
          mProgress.setVisibility(View.INVISIBLE);
          showControls(ANIMATION_DURATION);
        }

        @Override
        public void onCompletion(MediaPlayer media) {
          finish();
        }

        @Override
        public void onScaleChange(boolean isFullscreen) {

        }
      };

  /**
   * Wraps the path in a file URI and stores the title under EXTRA_TITLE, which handleIntent reads
   * back for the toolbar.
   */
  private static Intent getVideoPlayerIntent(Context context, String url, String title, int position) {
    return new Intent(context, VideoPlayer.class).setData(Uri.fromFile(new File(url)))
        .putExtra(Intent.EXTRA_TITLE, title);
  }

  public static void play(Context context, String url, String title) {
    context.startActivity(getVideoPlayerIntent(context, url, title));
  }

  private static Intent getVideoPlayerIntent(Context context, String url, String title) {
    return getVideoPlayerIntent(context, url, title, -1);
  }

  /**
   * Returns a content URI from FileProvider under the authority "<package>.fileprovider", or null
   * when no file is given.
   */
  public static Uri getUri(File file, Context context) {
    if (file != null) {
      return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
    return null;
  }

  /**
   * Keeps a single dialog in mDialog, dismissing any earlier one first; a zero message makes this
   * a no-op and a zero button text leaves that button out.
   */
  public void showAlertDialog(Activity activity, int msg,
      int positiveButtonText,
      DialogInterface.OnClickListener positiveButtonListener, int negativeButtonText,
      DialogInterface.OnClickListener negativeButtonListener,
      DialogInterface.OnDismissListener listener) {
    if (activity == null || activity.isFinishing() || msg == 0) {
      return;
    }

    if (mDialog != null) {
      mDialog.dismiss();
    }

    final AlertDialog.Builder builder =
        new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth)
            .setMessage(msg);

    if (positiveButtonText != 0) {
      builder.setPositiveButton(positiveButtonText, positiveButtonListener);
    }

    if (negativeButtonText != 0) {
      builder.setNegativeButton(negativeButtonText, negativeButtonListener);
    }

    mDialog = builder.create();
    mDialog.setOnDismissListener(listener);
    // When this activity is already finishing the dialog is never shown, so the dismiss listener
    // is called directly to keep its follow-up action, such as finish.
    if (!isFinishing()) {
      mDialog.show();
    } else if (listener != null) {
      listener.onDismiss(mDialog);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.vp_video_player);

    mToolbar = getToolBar();
    if (mToolbar != null) {
      final Drawable background = mToolbar.getBackground();
      // Alpha 170 makes the toolbar partly see-through over the video.
      background.setAlpha(170); // 0 - 255
    }

    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    final View rootView = findViewById(R.id.root);
    // Uses single-tap confirmation, so only a tap that is not the start of a double tap toggles
    // the controls.
    mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        toggleControlsVisibility();
        return true;
      }
    });

    mVideoView = findViewById(R.id.videoView);

    mMediaController = new MediaController(this);
    mMediaController.setAnchorView(rootView);
    mMediaController.setOnSeekChangeListener(new MediaController.OnSeekChangeListener() {
      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // While the user drags the seek bar the controls must stay visible, so the timer is
        // cancelled and they appear with no animation.
        mHideControlsHandler.removeCallbacks(mHideControls);
        showControls(0);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // The hide timer is rearmed only if playback is running, so controls stay up after seeking
        // while paused.
        if (mVideoView != null && mVideoView.isPlaying()) {
          mHideControlsHandler.postDelayed(mHideControls, 3000);
        }
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

      }
    });
    // Any touch on the controller keeps it on screen and is consumed, so it does not reach the
    // activity's gesture detector.
    mMediaController.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        mHideControlsHandler.removeCallbacks(mHideControls);
        showControls(0);
        return true;
      }
    });
    mControllerView = findViewById(R.id.controller_view);
    mControllerView.addView(mMediaController);
    mVideoView.setMediaController(mMediaController);

    mProgress = findViewById(R.id.progress_bar);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return mGestureDetector.onTouchEvent(event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    //First click we want to show toast second to do back press
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

      final long clickTime = SystemClock.elapsedRealtime();
      // Example: a press at 10000 ms shows the toast and is stored; a press at 11500 ms is within
      // 2000 ms and goes to super, which handles back; a press at 14000 ms would toast again.
      if (clickTime - mLastBackPressTime > 2000) {
        mLastBackPressTime = clickTime;
        Toast.makeText(getApplicationContext(), R.string.vp_press_back_again, Toast.LENGTH_SHORT).show();
        return true;
      }
    }

    return super.onKeyUp(keyCode, event);
  }

  private void toggleControlsVisibility() {
    if (mElementsHidden)
      showControls(ANIMATION_DURATION);
    else
      hideControls(ANIMATION_DURATION);
  }

  private void hideControls(long duration) {
    // Both offsets read toolbar_height: the toolbar slides up and the controller down by that many
    // pixels.
    int toolbarHeight = getResources().getDimensionPixelOffset(R.dimen.toolbar_height);
    int controllerHeight = getResources().getDimensionPixelOffset(R.dimen.toolbar_height);
    mHideControlsHandler.removeCallbacks(mHideControls);
    mToolbar.animate().translationY(-toolbarHeight).setDuration(duration)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            mElementsHidden = true;
          }
        }).start();
    mControllerView.animate().translationY(controllerHeight).setDuration(duration).start();
  }

  private void showControls(long duration) {
    // Shown controls hide themselves after 3000 ms only during playback; when paused any pending
    // hide is cancelled.
    if (mVideoView.isPlaying()) {
      mHideControlsHandler.postDelayed(mHideControls, 3000);
    } else {
      mHideControlsHandler.removeCallbacks(mHideControls);
    }
    mToolbar.animate().translationY(0).setDuration(duration)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            mElementsHidden = false;
          }
        }).start();
    mControllerView.animate().translationY(0).setDuration(duration).start();
  }

  private void handleIntent() {
    // Controls start hidden at once, with no animation, before the video loads.
    hideControls(0);
    final Uri data = getIntent().getData();

    if (data == null) {
      showAlertDialog(this, R.string.vp_unable_playing_video, android.R.string.ok, null, 0, null,
          new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
              finish();
            }
          });
      return;
    }

    // The resolved path may be null; validVideoPath then fails and getVideoPlayIntent falls back
    // to the intent's own URI.
    mVideoPath = FileUtils.getPath(this, data);

    if (!validVideoPath(mVideoPath)) {
      showPlayErrorDialog(mVideoPath);
      return;
    }

    String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
    setTitle(TextUtils.isEmpty(title) ? getString(R.string.vp_default_player_title) : title);
    // Starts playing unless the video was paused when the activity last stopped.
    preparePlayer(!mIsPausedBeforeExit);
  }

  @Override
  public void onNewIntent(Intent intent) {
    // Resets the saved position to 0 and replaces the intent, so the onStart that follows loads
    // the new video from its beginning.
    releasePlayer();
    mPlayerPosition = 0;
    setIntent(intent);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, so returning from the background loads and prepares the video again.
    handleIntent();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    releasePlayer();
  }

  private void preparePlayer(final boolean playWhenReady) {

    // Checked again here because preparePlayer can be reached with a path that has since gone
    // missing.
    if (validVideoPath(mVideoPath)) {
      mVideoView.setVideoViewCallback(mVideoCallback);
      mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
          // A playback error clears the screen-on flag and hides controls before offering another
          // app; returning true reports the error as handled.
          releaseWakeLock();
          hideControls(0);
          showPlayErrorDialog(mVideoPath);
          return true;
        }
      });
      mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
          // Restores the position saved by releasePlayer on every prepare after the first.
          if (!mFirstTime) {
            mVideoView.seekTo(mPlayerPosition);
          }
          mFirstTime = false;
          if (playWhenReady) {
            mVideoView.start();
          }
        }
      });

      mVideoView.requestFocus();
      mVideoView.setVideoURI(Uri.fromFile(new File(mVideoPath)));
      // The screen stays on from the moment a video is loaded until releaseWakeLock.
      acquireWakeLock();
    } else {
      releaseWakeLock();
      hideControls(0);
      showPlayErrorDialog(mVideoPath);
    }
  }

  /**
   * Short-circuits: an empty path or missing file fails before the MIME type is read.
   */
  private boolean validVideoPath(String videoPath) {
    return !TextUtils.isEmpty(videoPath)
        && new File(videoPath).exists()
        && MimeTypes.isVideo(Utils.getMimeType(new File(videoPath)));
  }

  private void releasePlayer() {
    // The position must be read before stopPlayback, which ends the session.
    mPlayerPosition = mVideoView.getCurrentPosition();
    mVideoView.stopPlayback();
    releaseWakeLock();
  }

  private void acquireWakeLock() {
    if (!mAcquiredWake) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      mAcquiredWake = true;
    }
  }

  private void releaseWakeLock() {
    if (mAcquiredWake) {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      mAcquiredWake = false;
    }
  }

  private void showToast(String message) {
    if (TextUtils.isEmpty(message)) {
      return;
    }

    final Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  // Show a dialog before exiting, also suggest to open it with another player.
  private void showPlayErrorDialog(String path) {
    // The OK button opens a chooser of other apps; both buttons dismiss the dialog, and its
    // dismiss listener then finishes the activity.
    showAlertDialog(this, R.string.vp_error_playing_video_message, android.R.string.ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Open with intents.
            final PackageManager pm = getPackageManager();
            Intent playIntent = getVideoPlayIntent(pm, path);

            if (playIntent != null && playIntent.resolveActivity(pm) != null) {
              startActivity(Intent.createChooser(playIntent, getString(R.string.vp_open_with)));
            }
          }

        }, android.R.string.no, null, new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            finish();
          }
        });
    // Hides the buffering spinner so it does not stay visible behind the dialog.
    mProgress.setVisibility(View.INVISIBLE);
  }

  private Intent getVideoPlayIntent(PackageManager pm, String path) {
    Intent videoPlayIntent = new Intent();
    videoPlayIntent.setAction(Intent.ACTION_VIEW);
    // A content URI that names no file is handed on as it came.
    final Uri uri = path == null ? getIntent().getData() : getUri(new File(path), this);
    videoPlayIntent.setDataAndType(uri, "video/*");
    if (videoPlayIntent.resolveActivity(pm) == null) {
      videoPlayIntent.setDataAndType(uri, "*/*");
    }

    // From API 21 the other player opens as a separate document; older versions use a new task.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      videoPlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    } else {
      videoPlayIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    // Lets the receiving app read the FileProvider or content URI.
    videoPlayIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return videoPlayIntent;
  }

  @Override
  protected void onStop() {
    super.onStop();
    hideControls(ANIMATION_DURATION);
    if (mDialog != null) {
      mDialog.dismiss();
    }

    // Recorded before releasePlayer stops playback, when isPlaying still shows whether the video
    // was running.
    mIsPausedBeforeExit = !(mVideoView.isPlaying());
    releasePlayer();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    // Only the home button finishes here; other items go to the superclass.
    if (id != android.R.id.home) {
      return super.onOptionsItemSelected(item);
    }

    finish();
    return true;
  }

}

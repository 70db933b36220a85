/*
 * Shows a compact dialog that plays one audio file, started through the static play factory, which
 * packs the file Uri into the arguments and swaps out any player already shown under the same tag.
 * onCreate turns that Uri into a path. loadSongInfo then fills title, artist and album art from
 * MediaStore once storage permission is held and creates the MediaPlayer. The first onResume
 * starts playback. Play, pause, the audio focus listener, the seek bar listener and a 100 ms timer
 * all share the one player, the focus state and the play icon. onStop pauses and onDestroy
 * releases the player. Any playback failure releases it, offers to open the file in another app
 * and then dismisses the fragment.
 */
package com.galvolix.musicplayerdialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galvolix.bluetooth_app_sender_apk.utils.PermissionUtils;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;

/**
 * Registered as its own player's completion listener in initMediaPlayer, so reaching the end of
 * the track pauses and gives up focus rather than closing the dialog.
 */
public class MusicPlayer extends DialogFragment implements DialogInterface.OnDismissListener,
        MediaPlayer.OnCompletionListener {

    /**
     * Marks that focus is not held. It differs from AUDIOFOCUS_GAIN, so play requests focus again.
     */
    private static final int UNKNOWN_AUDIO_FOCUS_STATE = -1;

    /**
     * Writes into mFormatBuilder, which stringForTime clears on each call so the one formatter can
     * be reused. Both are created in onActivityCreated, so no time may be formatted before then.
     */
    private Formatter mFormatter;
    private StringBuilder mFormatBuilder;

    private ImageView mAlbumArt;
    private TextView mTitle;
    private TextView mArtist;
    private FrameLayout mPlay;
    private ImageView mPlayIcon;
    private AppCompatSeekBar mSeekBar;
    private TextView mTimeProgress;

    /**
     * Holds either the sentinel or the last requestAudioFocus result. That result is compared with
     * AUDIOFOCUS_GAIN, which has the same value, 1, as AUDIOFOCUS_REQUEST_GRANTED.
     */
    private int mAudioFocusState = UNKNOWN_AUDIO_FOCUS_STATE;

    /**
     * Only the static play factory sets this, so it is null for an instance created any other way.
     * The error paths check for that.
     */
    private Context mContext;
    private MediaPlayer mMediaPlayer;

    private String mPath;
    private static final String TAG = "MusicPlayer";
    private static final String ARG_FILE_URI = "ARG_FILE_URI";

    private final Handler mTimerHandler = new Handler();
    /**
     * Stays true until the first onResume has started playback, so a later resume after onStop
     * does not start the track again on its own.
     */
    private boolean mInit = true;
    private AudioManager mAudioManager;
    private AlertDialog mPlayErrorDialog;

    /**
     * Copies the player position in milliseconds into the seek bar, whose max is the duration in
     * milliseconds, then posts itself again. It runs until pause or a touch on the seek bar
     * removes it. releaseMediaPlayer pauses before nulling the player, which removes this callback
     * first.
     */
    private final Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            mSeekBar.setProgress(mMediaPlayer.getCurrentPosition());
            showElapsedTime();

            mTimerHandler.postDelayed(mTimerRunnable, 100);
        }
    };

    /**
     * Finds an earlier player by the shared TAG, then both dismisses it and removes it in its own
     * transaction.
     */
    private static void dismissIfNecessary(FragmentManager fragmentManager) {
        Fragment fragment = fragmentManager.findFragmentByTag(TAG);

        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
            fragmentManager
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }

    /**
     * A null activity throws. A null Uri is not checked here, and onCreate throws when it resolves
     * to an empty path. Committing with state loss lets this run after the activity saved its
     * state, but the add is then lost if that state is restored.
     */
    private static MusicPlayer play(Activity activity, Uri fileUri) {
        if (activity == null) {
            throw new IllegalArgumentException();
        }

        MusicPlayer fragment = new MusicPlayer();
        fragment.setContext(activity);

        Bundle args = new Bundle();
        args.putParcelable(ARG_FILE_URI, fileUri);
        fragment.setArguments(args);

        fragment.setStyle(STYLE_NO_TITLE, R.style.MpTheme);

        // remove a player that is already shown before adding the new one
        FragmentManager fragmentManager = activity.getFragmentManager();
        dismissIfNecessary(fragmentManager);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(fragment, TAG);
        transaction.commitAllowingStateLoss();

        return fragment;
    }

    /**
     * A null path becomes a null Uri and so fails in onCreate. Any other path is wrapped as a file
     * Uri.
     */
    public static MusicPlayer play(Activity activity, String filePath) {
        Uri uri = filePath == null ? null : Uri.fromFile(new File(filePath));
        return play(activity, uri);
    }

    /**
     * Below Android N this gives a plain file Uri. From N on it gives a FileProvider content Uri
     * whose authority is the package name plus ".fileprovider". If the file lies outside the
     * provider's paths, getUriForFile throws, and the caller's catch then shows a toast.
     */
    private static Uri getUri(File file, Context context) {
        if (file != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return Uri.fromFile(file);
            } else {
                return FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".fileprovider",
                        file);
            }
        } else {
            return null;
        }
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline. For example, 114 dp at 480 dpi gives 114 * 3
     * = 342 px.
     */
    private static float convertDpToPixel(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    private void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments come from the factory. An instance built without them has none here.
        Bundle args = getArguments();
        Uri fileUri = args.getParcelable(ARG_FILE_URI);

        mPath = FileUtils.getPath(getActivity(), fileUri);

        // The message speaks of a null Uri, but the check fires whenever the resolved path is null
        // or empty.
        if (TextUtils.isEmpty(mPath)) {
            throw new IllegalArgumentException("file uri should not be null");
        }
    }

    /**
     * Reads the seek bar rather than the player, so while the thumb is dragged the label follows
     * the thumb.
     */
    private void showElapsedTime() {
        String time = stringForTime(mSeekBar.getProgress());
        mTimeProgress.setText(time);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mp_player_dialog, container, false);

        mAlbumArt = view.findViewById(R.id.album_art);
        mTitle = view.findViewById(R.id.title);
        mArtist = view.findViewById(R.id.artist);
        mPlay = view.findViewById(R.id.play);
        mPlayIcon = view.findViewById(R.id.play_icon);
        mSeekBar = view.findViewById(R.id.seek_bar);
        mTimeProgress = view.findViewById(R.id.time_progress);
        mAudioManager = (AudioManager) getActivity().
                getSystemService(Context.AUDIO_SERVICE);

        // Seeks only for changes made by the user. The listener also stops the timer during a
        // drag.
        mSeekBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);

        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Resetting the flag lets the next onResume start playback. The US locale keeps the digits
        // ASCII whatever the device locale is. loadSongInfo needs the views from onCreateView and
        // mPath from onCreate.
        mInit = true;
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.US);

        loadSongInfo();
    }

    /**
     * Checks if the app has permission to read external storage.
     * If the permission is not available then the request will be made.
     */
    private boolean checkAndGrantStoragePermission() {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!PermissionUtils.hasSelfPermissions(getActivity(), permissions)) {
            // The request code 1 is the one onRequestPermissionsResult checks. This returns false
            // at once, and the answer arrives later in that callback.
            requestPermissions(permissions, 1);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // On a grant the info is loaded again, and the player made without permission is
                // kept. On a denial the whole dialog is closed.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    loadSongInfo();
                } else {
                    dismissAllowingStateLoss();
                }
            }
            break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * dismiss dialog
     */
    @Override
    public void dismiss() {
        // The guard makes a second dismiss a no-op. Both dismissIfNecessary and the error path may
        // reach this.
        if (isAdded() == false)
            return;

        super.dismiss();
    }

    /**
     * set size dialog and play sound
     */
    @Override
    public void onResume() {
        Dialog fragmentDialog = getDialog();
        if (fragmentDialog != null) {
            Window window = fragmentDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                // Fixes the window at full width and 114 dp high, using a new LayoutParams only
                // when the window has none.
                int height = (int) convertDpToPixel(114, getActivity());
                if (layoutParams == null) {
                    layoutParams = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            height);
                } else {
                    layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                    layoutParams.height = height;
                }
                window.setAttributes(layoutParams);
            }
        }

        // Autostart passes false, so the track starts only if focus is granted. If another app
        // refuses it, the dialog stays paused.
        if (mInit) {
            play(false);
            mInit = false;
        }

        super.onResume();
    }

    private void initMediaPlayer(String filePath) {
        // MediaPlayer.create prepares synchronously and returns null on failure, including for the
        // empty Uri used when no path is known. That is why the duration can be read right away.
        mMediaPlayer = MediaPlayer.create(getActivity(), filePath == null ? Uri.parse("")
                : Uri.fromFile(new File(filePath)));
        if (mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setLooping(false);
            mSeekBar.setMax(mMediaPlayer.getDuration());

            mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    postErrorPlaying();
                    // Returning true marks the error as handled, so the completion listener is not
                    // called as well.
                    return true;
                }
            });
        } else {
            postErrorPlaying();
        }
    }

    private void togglePlay() {
        if (mMediaPlayer == null) {
            return;
        }

        // A tap passes true, so the user can start playback even when the focus request is
        // refused.
        if (mMediaPlayer.isPlaying()) {
            pause(true);
        } else {
            play(true);
        }
    }

    @SuppressWarnings("deprecation")
    private void play(boolean requestFocus) {
        if (mMediaPlayer == null) {
            return;
        }

        // Focus is asked for whenever it is not already held. The flag decides only whether
        // playback starts without it. Autostart and regained focus pass false and user taps pass
        // true.
        acquireWakeLock();

        if (mAudioFocusState != AudioManager.AUDIOFOCUS_GAIN) {
            mAudioFocusState = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        if (mAudioFocusState == AudioManager.AUDIOFOCUS_GAIN || requestFocus) {
            mMediaPlayer.start();
            mPlayIcon.setImageResource(R.drawable.mp_ic_pause);
            // Starts the progress loop. pause removes it again.
            mTimerHandler.post(mTimerRunnable);
        }
    }

    @SuppressWarnings("deprecation")
    private void pause(boolean abandonFocus) {
        // Focus is given up before the null check, so it is released even when no player exists.
        // On a transient loss the focus listener passes false, keeping the state, so a later
        // AUDIOFOCUS_GAIN can resume playback.
        if (abandonFocus) {
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            mAudioFocusState = UNKNOWN_AUDIO_FOCUS_STATE;
        }
        if (mMediaPlayer == null) {
            return;
        }

        // Clears the keep-screen-on flag and stops the timer, so the progress freezes at the
        // paused position.
        releaseWakeLock();
        mMediaPlayer.pause();
        mPlayIcon.setImageResource(R.drawable.mp_ic_play);

        mTimerHandler.removeCallbacks(mTimerRunnable);
    }

    /**
     * For example, 3725000 ms gives 3725 s, so 5 s, 2 min and 1 h, which formats as "1:02:05".
     * 65000 ms gives "01:05".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        // The Formatter appends to the builder, so without clearing it each result would carry all
        // earlier times.
        mFormatBuilder.setLength(0);

        if (hours > 0) {
            return mFormatter.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format(Locale.US, "%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Listener for audio focus changes. The Media Player does not implement this
     * behavior directly and so we must implement it on our own. The Audio Focus system allows for
     * cooperative use of the audio channel. When focus is gained, the <code>MediaPlayer
     * </code> is started. When focus is lost in any way, playback is paused.
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    // A permanent loss pauses and gives focus up, so the next play asks for it
                    // again. A transient loss, including one that allows ducking, pauses without
                    // giving focus up.
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        pause(true);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                        play(false);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                        pause(false);
                    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                        pause(false);
                    }
                }
            };

    /**
     * The timer's own setProgress calls arrive with fromUser false, so they never seek the player
     * back.
     */
    private final SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (mMediaPlayer != null && fromUser) {
                        mMediaPlayer.seekTo(progress);
                        showElapsedTime();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // Stops the timer while dragging so it does not move the thumb away under the
                    // finger.
                    mTimerHandler.removeCallbacks(mTimerRunnable);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Restarts the timer only while playing, so a drag while paused leaves the
                    // loop off.
                    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                        mTimerHandler.post(mTimerRunnable);
                    }
                }
            };

    /**
     * Pausing first gives up focus, clears the screen flag and stops the timer before the player
     * is released. Setting it to null makes the null checks elsewhere skip it. Focus is given up
     * even if no player exists.
     */
    private void releaseMediaPlayer() {
        pause(true);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The icon returns to play. A later start from the completed state begins the track again
        // from the start.
        pause(true);
    }

    private void acquireWakeLock() {
        // Does not take a system lock. It sets keep-screen-on on the host activity's window while
        // playing.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void releaseWakeLock() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pauses and gives up focus. Because mInit is already false, returning to the screen does
        // not resume playback.
        pause(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        releaseMediaPlayer();
    }

    private void loadSongInfo() {
        // The file name and placeholder art show until MediaStore data replaces them.
        mTitle.setText(FileUtils.getNameWithoutExtension(mPath));
        mAlbumArt.setImageResource(R.drawable.mp_ic_placeholder);
        mArtist.setText(null);

        // Without permission the player is made from the path alone. The info is loaded again once
        // onRequestPermissionsResult reports a grant.
        if (checkAndGrantStoragePermission() == false) {
            initMediaPlayer(mPath);
            return;
        }

        Cursor cursor = null;
        ContentResolver contentResolver = getActivity().getContentResolver();
        try {
            String[] cols = new String[]{
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.ALBUM_ID};
            // Looks up the MediaStore row whose DATA column equals the path exactly.
            cursor = contentResolver.query(
                    MediaStore.Audio.Media.getContentUriForPath(mPath),
                    cols, MediaStore.Audio.Media.DATA + "=?",
                    new String[]{mPath}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The column indices follow the order of cols: 1 is title, 2 is artist and 3 is
                // album id.
                String title = cursor.getString(1);
                String artist = cursor.getString(2);
                long albumId = cursor.getLong(3);
                Uri artUri = getAlbumArtUri(albumId);

                // No disk cache is used, and the placeholder doubles as the error image when the
                // album has no art.
                Glide.with(getActivity())
                        .load(artUri)
                        .error(R.drawable.mp_ic_placeholder)
                        .placeholder(R.drawable.mp_ic_placeholder)
                        .dontAnimate()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(mAlbumArt);

                mTitle.setText(title);
                // The MediaStore value "<unknown>" is shown as an empty artist.
                mArtist.setText("<unknown>".equals(artist) ? null : artist);
            } else if (TextUtils.isEmpty(mPath)) {
                postErrorPlaying();
                return;
            }
        } catch (Exception e) {
            if (TextUtils.isEmpty(mPath)) {
                postErrorPlaying();
                return;
            }
        } finally {
            // Close errors are swallowed so they cannot stop the player from being created.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignore) {
                }
            }
        }
        // After a late storage grant the player made without it keeps playing; only the info is
        // loaded again.
        if (mMediaPlayer == null) {
            initMediaPlayer(mPath);
        }
    }

    private static final Uri ARTWORK_CONTENT_URI
            = Uri.parse("content://media/external/audio/albumart");

    private Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ARTWORK_CONTENT_URI, albumId);
    }

    private void postErrorPlaying() {
        // Reached from the player's error listener and when creation fails. The release stops
        // playback before the error dialog appears.
        releaseMediaPlayer();
        showPlayErrorDialog();
    }

    private void showPlayErrorDialog() {
        try {
            final PackageManager packageManager = getActivity().getPackageManager();
            // Built before any dialog so both buttons share one intent. If the FileProvider lookup
            // throws, the toast fallback is used.
            final Intent playIntent = getAudioPlayIntent(packageManager, mPath);

            if (mPlayErrorDialog != null) {
                // Detaching the old listener keeps the dismissal of the replaced dialog from
                // closing the fragment.
                mPlayErrorDialog.setOnDismissListener(null);
                mPlayErrorDialog.dismiss();
            }

            mPlayErrorDialog = new AlertDialog.Builder(getActivity(), R.style.MpTheme)
                    .setMessage(getString(R.string.mp_error_playing_music_message))
                    .setTitle(null)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Uses mContext instead of getActivity because the fragment has
                            // already been dismissed when the button is pressed.
                            if (playIntent != null
                                    && mContext != null
                                    && playIntent.resolveActivity(packageManager) != null) {
                                mContext.startActivity(Intent.createChooser(playIntent,
                                        mContext.getString(R.string.mp_open_with)));
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create();

            // Closing the error dialog in any way also tries to close the player. Once the
            // fragment is removed, the isAdded guard turns that into a no-op.
            mPlayErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dismissAllowingStateLoss();
                }
            });
            mPlayErrorDialog.show();
        } catch (Throwable throwable) {
            // If building or showing the dialog fails, a toast on the application context reports
            // the error. If that also fails, the fragment is closed and the error is rethrown.
            try {
                if (mContext != null) {
                    Toast toast = Toast.makeText(mContext.getApplicationContext(),
                            mContext.getString(R.string.mp_error_playing_music_message),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }
            } catch (Throwable e) {
                dismissAllowingStateLoss();

                throw e;
            }
        }

        // The player is closed right after the error dialog is shown. That dialog belongs to the
        // activity, so it stays on screen.
        dismissAllowingStateLoss();
    }

    @Override
    public void dismissAllowingStateLoss() {
        // Guarded like dismiss, and any failure of the dismissal itself is swallowed.
        if (isAdded() == false)
            return;

        try {
            super.dismissAllowingStateLoss();
        } catch (Throwable ignored) {
        }
    }

    private Intent getAudioPlayIntent(PackageManager pm, String path) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);

        File file = new File(path);
        // Tries the audio MIME type first, then falls back to any type when no app handles audio.
        intent.setDataAndType(getUri(file, getActivity()), "audio/*");

        // fall back to any type when no app handles audio
        if (intent.resolveActivity(pm) == null) {
            intent.setDataAndType(getUri(file, getActivity()), "*/*");
        }

        // setFlags replaces all flags, so the read grant has to be added afterwards. The grant
        // lets the chosen app open the content Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }
}
